package com.hp.nis.agent.web.screen.troubleshoot;

import com.hp.nis.agent.model.SocketDispatcher;
import com.hp.nis.agent.model.util.EasyProperties;
import com.hp.nis.agent.model.util.PropertyDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.WrapperWin32Service;

/**
 * 
 * TroubleRequestHandler handles the requests of the troubleshooting screen:
 * collects the agent log files, restarts the agent and pings the server
 */
public class TroubleRequestHandler {
    /**
     * doRequest overwrites these on every call, and processRequest and startStopAgent read them
     * from the fields rather than from the request.
     */
    private String screen   = "";
    private String state    = "";
    private String action   = "";
    /**
     * startStopAgent sends STOP when this is 4 and START when it is 1; any other value sends
     * nothing and leaves strAgentState unchanged.
     */
    private int agentState  = 0;
    private String strAgentState = "";
    /**
     * The agent's Windows service, which startStopAgent controls and getAgentState reads.
     */
    private static final String AGENT_SERVICE = "HP ProCurve Network Manager Agent";

    /**
     * Handles incoming request and dispatches it
     * 
     *@parm req
     *@parm resp
     *@parm context
     *@return String
     */
    public String doRequest(HttpServletRequest req, HttpServletResponse resp, ServletContext context) {
        // Callers compare against this exact spelling: processRequest tests equals("SUCCES").
        String output = "SUCCES";
        
        try {
            // A missing parameter leaves a field null; the equals calls in processRequest then
            // throw, giving FAIL and "Unable to process your request".
            screen = req.getParameter("SCREEN");
            state = req.getParameter("STATE");
            action = req.getParameter(TroubleConstants.ACTION_KEY);
            
            output = processRequest(req, resp, context);
        } catch (Exception e) {
            output = "FAIL";
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Dispatches the request depending upon state and action attributes set in req
     *
     *@parm req
     *@parm resp
     *@parm context
     *@return String
     */
    private String processRequest( HttpServletRequest req, HttpServletResponse resp,
                                   ServletContext context) 
    {
        String output = "SUCCES";
        // Created outside the try so the bean is stored in the request even on failure;
        // TroubleResponseHandler reads it under RESULT_BEAN_KEY.
        TroubleResultBean tBean = new TroubleResultBean();
        try {
            tBean.setScreen(screen);
            tBean.setState(state);
            tBean.setAction(action);
            
            if(screen.equals("SCREEN_TROUBLESHOOTING")) {
                if(state.equals("STATE_INIT")) {
                    // getAgentState always returns SUCCES.
                    output = getAgentState(tBean);
                } else if(state.equals("STATE_RES")) {
                    output = getAgentState(tBean);
                    if(action.equals(TroubleConstants.ACTION_GET_LOGS)) {
                        // A null ID makes getLogs scan only the log directory.
                        String serverID = getServerID(tBean);
                        // The three-argument getLogs builds the single AgentLogs.zip; it doesn't
                        // fill CheckBoxNames, which doDownload needs.
                        output = getLogs(req, tBean, serverID);
                    } else if(action.equals(TroubleConstants.ACTION_PING_SERVER)) {
                        // pinging is served by the public pingServer, which writes to the response
                    } else if(action.equals(TroubleConstants.ACTION_RESTART_AGENT)) {
                        // This result and the one set on interrupt are both replaced by the
                        // getAgentState call below, so output reflects only getAgentState.
                        output = startStopAgent();
                        //sleep for 3000 ms.
                        try {
                            // 3000 ms pass between sending the control code and reporting the
                            // state.
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException ie) {
                            output = "FAIL";
                            ie.printStackTrace();
                        }
                        
                        output = getAgentState(tBean);
                        if(output.equals("SUCCES")) {
                            // strAgentState is "stopped" or "started"; if neither branch ran it
                            // stays "", giving "Agent was  successfully".
                            tBean.setOutput("Agent was "+strAgentState+" successfully");
                        }
                    } else if(action.equals(TroubleConstants.ACTION_DOWNLOAD_LOGS)) {
                        output = doDownload(req);  
                    } else if(action.equals(TroubleConstants.ACTION_BRWSE_LOGS)) {
                        // The two-argument getLogs zips each folder and fills CheckBoxNames.
                        output = getLogs(req, tBean);
                    }
                }
            }
        } catch (Exception e) {
            output = "FAIL";  
            tBean.setOutput("Unable to process your request");
            e.printStackTrace();
        }
        req.setAttribute(TroubleConstants.RESULT_BEAN_KEY ,tBean);
        
        return output;
    }

    /**
     * gets server ID from agent data
     *
     */
    private String getServerID(TroubleResultBean tBean) {
        String serverID = "";

        // Returns null when there is no dispatcher or the reply lacks ServerID, and "" when the
        // send fails; only the bean records the send failure.
        SocketDispatcher socketD = SocketDispatcher.getInstance();
        if (socketD != null) {
            if (!socketD.sendCmd(new PropertyDB("AgentCfgData").toString())) {
                tBean.setOutput("Unable to send the message");
            } else {
            	String res = socketD.receiveData();
                EasyProperties agentCfgData = new EasyProperties();
                agentCfgData.setData(res);
                serverID = agentCfgData.getStringValue("ServerID", null);
            }
        } else {
            serverID = null;
        }
        return serverID;
    }



    /**
     * Downloads the selected logs
     *
     */
    private String doDownload(HttpServletRequest req) {
        String out = "SUCCES";
        String[] selFiles = null;
        try {
            // With no session this is null and synchronized throws, as does a missing
            // CheckBoxNames; both end in FAIL.
            HttpSession session = req.getSession(false);
            Vector vNames;
            synchronized (session) {
                vNames = (Vector) session.getAttribute(TroubleConstants.CHKBOX_NAMES_KEY);
            }
            // selFiles matches vNames by index; unchecked boxes leave null slots, which
            // createDownloadableZIP skips.
            int size = vNames.size();
            selFiles = new String[size];
            for(int i=0; i<size; i++) {
                if(req.getParameter(TroubleConstants.FORM_CHKBOX+i)!=null) {
                    selFiles[i] = (String) vNames.elementAt(i);
                }
            }
            // Only writes AgentLogs.zip on disk; nothing is sent in the response here.
            out = createDownloadableZIP(selFiles);
        } catch (Exception e) {
            out = "FAIL";
            e.printStackTrace();
        }
        return out;
    }
    
    /**
     *Creates a zip file from selected logs for download
     * this method bundles the selected zip files found in the agent directory
     * of the apache tomcat webapps into one zip, so that user can download the logs 
     * @param files names of the selected zip files, null entries are skipped
     *@return SUCCES or FAIL
     */
    private String createDownloadableZIP(String[] files) {
        String out = "SUCCES";
        int BUFFER_SIZE = 10240; //10k
        
        try {
            String dir = System.getProperty("user.dir");
            // user.dir/apachetomcat/webapps/ROOT/agent, the same directory createZIPs writes each
            // key+".zip" into.
            String logsDir= dir+File.separator+"apachetomcat"+File.separator+"webapps"+
                            File.separator+"ROOT"+File.separator+"agent";
            byte[] buffer = new byte[BUFFER_SIZE];
            //create output zipstream
            FileOutputStream fos = 
                new FileOutputStream(logsDir+File.separator+TroubleConstants.AGENT_LOGS+".zip");
            // Replaces any existing AgentLogs.zip, also written by createNDownloadZIP.
            ZipOutputStream zos = new ZipOutputStream(fos);
            
            for(int i=0; i<files.length; i++) {
                if(files[i]!=null) {
                    // Each selected name is read back as name+".zip", so the download holds zips
                    // inside a zip. Selecting the same name twice makes putNextEntry throw, giving
                    // FAIL.
                    ZipEntry zipAdd = new ZipEntry(files[i]+".zip");
                    zos.putNextEntry(zipAdd);

                    //input stream ofr reading contents of each file and write it to zip file
                    FileInputStream fis = new FileInputStream(new File(logsDir+File.separator+
                                                                       files[i]+".zip"));
                    int nRead;
                    while((nRead = fis.read(buffer, 0, buffer.length)) > 0) {
                        zos.write(buffer, 0, nRead);
                    }
                    fis.close();
                }
            }
            zos.close();
            fos.close();
        } catch (Exception e) {
            out = "FAIL";
            e.printStackTrace();
        }
        
        return out;
    }
    
    /**
     * Start and Stops agent depending upon the agent's current state
     *
     */
    private String startStopAgent() {
        String output = "SUCCES";
        try {
            // The service name must match the installed wrapper service for the control code to
            // reach it.
            if(agentState == WrapperWin32Service.SERVICE_STATE_RUNNING) {
                WrapperManager.sendServiceControlCode(
                                AGENT_SERVICE, WrapperManager.SERVICE_CONTROL_CODE_STOP);
                strAgentState = "stopped";
            } else if(agentState == WrapperWin32Service.SERVICE_STATE_STOPPED) {
                WrapperManager.sendServiceControlCode(
                            AGENT_SERVICE, WrapperManager.SERVICE_CONTROL_CODE_START);
                strAgentState = "started";
            }
        } catch (Exception e) {
            output = "FAIL";
            e.printStackTrace();
        }
        return output;
    }

    /**
     * sets agentState from the state of the agent's service (4 running, 1 stopped); where no
     * service list comes back (no Windows services) agentState stays as it is. Always succeeds.
     *
     */
    private String getAgentState( TroubleResultBean tBean) {
        String output = "SUCCES";
        try {
            WrapperWin32Service[] services = WrapperManager.listServices();
            if(services != null) {
                for(int i=0; i<services.length; i++) {
                    if(services[i].getName().equals(AGENT_SERVICE)) {
                        agentState = services[i].getServiceState();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }
    
    /**
     *Pings Server .
     * 
     */
    public String pingServer(HttpServletRequest req, TroubleResultBean tBean, HttpServletResponse resp,
                                String ip, ServletContext context) {
        try
        {
            // A null ip throws here and returns "Ping Failed".
            if ( ip.equals("") ) {
                return "Server address unknown, unable to execute a ping!!";
            }
            // A leading "-" or "/" would let ping read the address as an option.
            if ( ip.startsWith("-") || ip.startsWith("/") ) {
                return "Server address invalid, unable to execute a ping!!";
            }
            String os   = System.getProperty("os.name");
            String[] cmd;
            // Matched by case-insensitive substring, so any os.name containing "Linux" or
            // "Windows" qualifies.
            if (os.toUpperCase().indexOf("LINUX") != -1) {
                // The -c flag limits the number of packets to send
                // so that the ping does not go on indefinitely.
                cmd = new String[] { "ping", "-c", "4", ip };
            } else if (os.toUpperCase().indexOf("WINDOWS") != -1) {
                // Windows ping stops after its default count, so no limit flag is passed.
                cmd = new String[] { "ping", ip };
            } else {
                return "OS not supported,unable to ping server";
            }
            Runtime rt          = Runtime.getRuntime();
            // The array form passes ip as one argument with no shell parsing.
            Process p           = rt.exec(cmd);
            InputStreamReader  isr       = new InputStreamReader(p.getInputStream());
            BufferedReader     br        = new BufferedReader(isr);
            String             line      = null;
            String             result    = "";
            
            //write output to servlet
            resp.setContentType("text/html;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            
            // result accumulates for the return value; each line is printed once as it is read.
            while ( (line = br.readLine()) != null ) {
                result += line + "\n";
                try {
                    out.println(line);
                    // Flushing commits each chunk so the browser sees progress; a failed write is
                    // logged and reading goes on.
                    resp.flushBuffer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closing the writer ends the response; nothing can be written after pingServer
            // returns.
            out.close();
            return result;
        }
        catch ( Exception e ) {
            e.printStackTrace();
            return "Ping Failed";
        }
        
    }
    
    /**
     *Pings Server .
     * 
     */
    private String pingServer( TroubleResultBean tBean) {
        String out = "SUCCES";
        SocketDispatcher socketD = SocketDispatcher.getInstance();
        if (socketD != null) {
            // The reply is stored unparsed as the ping output.
            if (socketD.sendCmd(new PropertyDB("PingServer").toString())) {
                String res = socketD.receiveData();
                tBean.setPingOutput(res);
            } else {
                out = "FAIL";  
                tBean.setOutput("Unable to send the message");
            }
        } else {
            out = "FAIL";
            tBean.setOutput("Unable to connect to the agent");
        }
        return out;
    }

    /**
     * Collects the .log files of the server directory and of the log
     * directory and zips them for download
     *
     */
    private String getLogs( HttpServletRequest req, TroubleResultBean tBean,
                            String serverID)
    {
        String absPath = System.getProperty("user.dir");
        String output = "SUCCES";
        
        try {
            tBean.setPath(absPath);
            
            Vector<File> vFiles = new Vector();
            // A non-blank serverID adds user.dir/serverID to the scan; the log directory is always
            // scanned, and its result replaces output.
            if(serverID!=null && !serverID.equals("")) {
            	output = seekLogFiles(absPath+File.separator+serverID, vFiles);
            }
            output = seekLogFiles(absPath+File.separator+"log", vFiles);
            
            // With nothing found, no zip is written and any earlier AgentLogs.zip stays in place.
            if(vFiles.size() > 0) {
            	output = createNDownloadZIP(absPath, vFiles);
            } else {
                tBean.setOutput("No logs were found");  
            }
        }catch (Exception e) {
            output = "FAIL";
            e.printStackTrace();
        }
        return output;
    }


    /**
    *Seeks for all *.log files
    *@param parentDir directory that is searched recursively
    *@param vFiles collects the File objects found
    *@return SUCCES or FAIL
    */
    private String seekLogFiles(String parentDir, Vector<File> vFiles) {
        String out = "SUCCES";

        try {
            File dir = new File(parentDir);
            // list() returns null for a missing or unreadable directory; the loop then throws and
            // FAIL is returned, keeping files already collected.
            String files[] = dir.list();

            for(int i=0; i<files.length; i++) {
                String absPathFile = parentDir+File.separator+files[i];
                File file = new File(absPathFile);

                // Anything that isn't a regular file is recursed into; a nested FAIL is ignored.
                if(!file.isFile())
                    seekLogFiles(absPathFile, vFiles);
                else {
                    // lastIndexOf matches on the final suffix, so "a.b.log" counts but "a.log.1"
                    // doesn't; the test is case-sensitive.
                    int indx = file.getName().lastIndexOf(".");
                    if(indx!=-1) {
                        if(file.getName().substring(indx,file.getName().length()).equals(".log")) 
                            vFiles.add(file);
                    }
                }
            }
        } catch (Exception e) {
            out = "FAIL";
            e.printStackTrace();
        }
        return out;
    }


    /**
     *Stores the given log files in a single zip file in the agent directory
     * of the apache tomcat webapps, so that user can download the logs
     *@param dir base directory
     *@param vFiles log files to add
     *@return SUCCES or FAIL
     */
    private String createNDownloadZIP(String dir, Vector<File> vFiles) {
        int BUFFER_SIZE = 10240; //10k
        String out = "SUCCES";
        
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            //create output zipstream
            FileOutputStream fos = new FileOutputStream(
                                                dir+File.separator+"apachetomcat"+File.separator+
                                                "webapps"+File.separator+
                                                "ROOT"+File.separator+
                                                "agent"+File.separator+
                                                TroubleConstants.AGENT_LOGS+".zip"
                                               );
            ZipOutputStream zos = new ZipOutputStream(fos);
            
            Vector<String> names = new Vector<String>();
            for(int i=0; i<vFiles.size(); i++) {
                ZipEntry zipAdd = new ZipEntry(zipEntryName(vFiles.elementAt(i), dir, names));
                zos.putNextEntry(zipAdd);
                
                //input stream for reading contents of each file and write it to zip file
                FileInputStream fis = new FileInputStream(vFiles.elementAt(i));
                int nRead;
                while((nRead = fis.read(buffer, 0, buffer.length)) > 0) {
                    zos.write(buffer, 0, nRead);
                }
                fis.close();
            }
            zos.close();
            fos.close();
        } catch (Exception e) {
            out = "FAIL";
            e.printStackTrace();
        }
        
        return out;
    }


    /**
     *Names a log's zip entry: the file name, or, when a log of another directory already
     * took that name, the file's path below dir
     *@param names entry names given so far in the zip; the returned name is added
     *@return the entry name
     */
    private String zipEntryName(File file, String dir, Vector<String> names) {
        String name = file.getName();
        if(names.contains(name))
            name = file.getPath().substring(dir.length()+1).replace(File.separatorChar, '/');
        names.add(name);
        return name;
    }


    /**
     *Reads files present at specified location'
     *srever dir (id.properties) <files>.log
     *log <files>.log
     * and creates a seperate zip file from each parent dir such that 
     * (id) <files>.log
     * (log) <files>.log
     * (OthersDir) <files>.log
     *directory present at root location(server dir)
     *@param req
     *@param tBean
     *@return SUCCES or FAIL
     */
    private String getLogs(HttpServletRequest req, TroubleResultBean tBean) {
        String absPath = System.getProperty("user.dir");
        String output = "SUCCES";
        
        try {
            tBean.setPath(absPath);
            Vector<String> vNames = new Vector();

            // Keys are grandparent directory names, as computed in the table-based seekLogFiles.
            Hashtable<String, Vector<File>> table = new Hashtable();
            output = seekLogFiles(table, absPath);
            if(table.size() > 0) {
                output = createZIPs(table, absPath, vNames);
                tBean.setFileNames(vNames);
                
                // The zips are already written when a missing session makes this throw, giving
                // FAIL.
                HttpSession session = req.getSession(false);
                synchronized (session) {
                    session.setAttribute(TroubleConstants.CHKBOX_NAMES_KEY, vNames);
                }
            } else {
                tBean.setOutput("No logs were found");  
            }
        }catch (Exception e) {
            output = "FAIL";
            e.printStackTrace();
        }
        return output;
    }

    /**
     *   Creates elements of hastable as zip files(store all the files of single
     * dir, from which log files were read, in zip file and store it in the 
     * server dir (specified apath by parent dir)
     *@param table File objects per directory name, dir absolute directory path,
     *       vNames collects the names of the created zip files
     *@return SUCCES or FAIL
     */
    private String createZIPs(Hashtable<String, Vector<File>> table, String dir,
                                Vector<String> vNames) 
    {
        int BUFFER_SIZE = 10240; //10k
        String out = "SUCCES";
        
        try {
            // Hashtable order is unspecified; vNames follows it, and doDownload indexes that same
            // session vector, so check box numbers stay aligned.
            Iterator<String> it = table.keySet().iterator();
            String key;
            
            while(it.hasNext()) {
                key = it.next();
                Vector<File> vFiles = table.get(key);
                 //add name of file to filenames name vector, for future reference
                vNames.add(key);
                byte[] buffer = new byte[BUFFER_SIZE];
                //create output zipstream
                FileOutputStream fos = new FileOutputStream(
                                                    dir+File.separator+"apachetomcat"+File.separator+
                                                    "webapps"+File.separator+
                                                    "ROOT"+File.separator+
                                                    "agent"+File.separator+
                                                    key+".zip"
                                                   );                      
                ZipOutputStream zos = new ZipOutputStream(fos);
                
                Vector<String> names = new Vector<String>();
                for(int i=0; i<vFiles.size(); i++) {
                    ZipEntry zipAdd = new ZipEntry(zipEntryName(vFiles.elementAt(i), dir, names));
                    zos.putNextEntry(zipAdd);
                    
                    //input stream ofr reading contents of each file and write it to zip file
                    FileInputStream fis = new FileInputStream(vFiles.elementAt(i));
                    int nRead;
                    while((nRead = fis.read(buffer, 0, buffer.length)) > 0) {
                        zos.write(buffer, 0, nRead);
                    }
                    fis.close();
                }
                zos.close();
                fos.close();
            }
        } catch (Exception e) {
            out = "FAIL";
            e.printStackTrace();
        }
        
        return out;    
    }


    /**
    *Seeks for all *.log files
    *@param table stores File objects per directory name, parentDir absolute directory path
    *@return SUCCES or FAIL
    */
    private String seekLogFiles(Hashtable<String, Vector<File>> table, String parentDir) {
        String out = "SUCCES";
        Vector<File> vFiles = new Vector();
        boolean logsFound = false;

        try {
            File dir = new File(parentDir);
            String files[] = dir.list();

            for(int i=0; i<files.length; i++) {
                String absPathFile = parentDir+File.separator+files[i];
                File file = new File(absPathFile);
                
                if(!file.isFile()) {
                    // These names are skipped at any depth, not only directly under user.dir.
                    if( !file.getName().equals("apachetomcat") && 
                        !file.getName().equals("bin") &&
                        !file.getName().equals("lib") 
                    )
                        seekLogFiles(table, absPathFile);
                }
                else {
                    // lastIndexOf matches on the final suffix, as in the other overload, so a
                    // rotated "agent.2.log" counts too.
                    int indx = file.getName().lastIndexOf(".");
                    if(indx!=-1) {
                        if(file.getName().substring(indx,file.getName().length()).equals(".log")) {
                            vFiles.add(file);
                            logsFound = true;
                        }
                    }
                }
            }
            if(logsFound) {
                // The key is the parent of parentDir: for …/srv/log, temp is …/srv and root is
                // "srv". A parentDir without a separator makes substring(0, -1) throw, giving
                // FAIL.
                String temp = parentDir.substring(0, parentDir.lastIndexOf(File.separator));
                String root = temp.substring(temp.lastIndexOf(File.separator)+1, temp.length());
                // Sibling directories under one parent share a key, so their logs merge into one
                // zip.
                if(table.containsKey(root)) {
                    Vector vector = table.get(root);
                    for(File file : vFiles) {
                        vector.add(file);
                    }
                    table.put(root, vector);
                } else {
                    table.put(root, vFiles);
                }
            }
        } catch (Exception e) {
            out = "FAIL";
            e.printStackTrace();
        }
        return out;
    }
}
