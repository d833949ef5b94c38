#!/bin/sh
# STAND-IN for the script that the agent folder's sbin/ holds for a server address change
# (run by the Agent Connection screen with the old and the new address). It changes nothing:
# it appends the two addresses to log/ServerIPchanged.log, in the agent folder it runs in.
echo "$(date '+%Y-%m-%d %H:%M:%S') old=$1 new=$2" >> log/ServerIPchanged.log
