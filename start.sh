#!/usr/bin/env bash
# Builds the web app, lays out the agent folder (agent/, or $AGENT_HOME), starts the agent
# stand-in in the background and runs Tomcat under the Java Service Wrapper in the foreground.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
home=${AGENT_HOME:-$top/agent}

missing=""
[ -x /usr/sbin/wrapper ] && [ -f /usr/share/java/wrapper.jar ] || missing="service-wrapper"
command -v ping >/dev/null || missing="$missing iputils-ping"
if [ -n "$missing" ]; then
  apt-get update -qq && apt-get install -y -qq $missing
fi

mvn -q -B -ntp -DskipTests package

# First lay-out: Tomcat without its sample web apps, the project's conf files over its own
if [ ! -d "$home/apachetomcat" ]; then
  mvn -q -B -ntp org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact=org.apache.tomcat:tomcat:8.5.100:zip -DoutputDirectory=target
  rm -rf target/apache-tomcat-8.5.100
  (cd target && jar xf tomcat-8.5.100.zip)
  mkdir -p "$home"
  mv target/apache-tomcat-8.5.100 "$home/apachetomcat"
  rm -rf "$home"/apachetomcat/webapps/*
  cp -r src/main/agent/. "$home/"
  cp stubs/agent.cfg "$home/"
fi
mkdir -p "$home/log" "$home/sbin"
cp stubs/PCMServerIPchanged.sh "$home/sbin/"
rm -rf "$home/apachetomcat/webapps/ROOT"
cp -r target/ROOT "$home/apachetomcat/webapps/ROOT"
mkdir -p "$home/apachetomcat/webapps/ROOT/agent"

cd "$home"
java -cp "$top/target/classes:$top/target/test-classes" AgentStandIn agent.cfg >> log/AgentStandIn.log 2>&1 &
standin=$!
trap 'kill $standin' EXIT
/usr/sbin/wrapper "$PWD/wrapper.conf" wrapper.working.dir="$PWD"
