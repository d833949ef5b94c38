/*
 * Reads and edits attributes of elements in XML files under apachetomcat/conf, streaming them with
 * StAX with external entities off and processing instructions filtered out. setAttribute copies
 * every event into a fileName_R.xml file, rebuilding matching start elements with one attribute
 * replaced, then copies that file over the original. getAttribute scans the same way and returns a
 * matching value. Both match element and attribute names case-insensitively. For the attribute
 * port, both skip elements whose protocol attribute does not start with HTTP.
 */
package com.hp.nis.agent.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

public class ConfigTomcat {

    /**
     * A relative path, so both methods resolve files against the process's working directory.
     */
    private final static String root = "apachetomcat" + File.separator + "conf" + File.separator;
    
    // A missing or malformed file throws to the caller, which reports the failure
    public static void setAttribute(String fileName, String tagName, String attrName, String value) throws Exception {
    
    String encoding = "utf-8";
    String TAG      = null;
    String file     = fileName + ".xml";
    String tempFile = fileName + "_R.xml";
    // True when the current event has already been written in rebuilt form, so the copy at the end
    // of the loop must skip it; it is reset after each event.
    boolean eventStore = false;
    FileReader reader = null;
    FileOutputStream fos = null;
    
    try{
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    reader = new FileReader(root + File.separator + file);
    XMLEventReader eventReader = factory.createXMLEventReader(reader);

        XMLEventReader filteredEventReader = factory.createFilteredReader(eventReader,
            new EventFilter() {
             public boolean accept(XMLEvent event) {
              return !event.isProcessingInstruction();
             }
            }
          );
          
    XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
        fos = new FileOutputStream(
            new File(root + File.separator + tempFile));
        XMLEventWriter eventWriter = xmlof.createXMLEventWriter(
            fos, encoding);

        XMLEventFactory eventfactory = XMLEventFactory.newInstance();     
        
    	while(filteredEventReader.hasNext()){
    		XMLEvent e = filteredEventReader.nextEvent();
                if (e.isStartDocument()) {
                   // The original start document is replaced by one that declares utf-8, matching
                   // the encoding the writer was created with.
                   eventWriter.add(eventfactory.createStartDocument(encoding));
                   eventStore = true;
                }
                
             // Elements without attributes are never rewritten, and only the local name is
             // compared. Example: tagName Connector, attrName port and value 8081 turn <Connector
             // port="8080" protocol="HTTP/1.1"> into port="8081", while a Connector with protocol
             // AJP/1.3 gets null back and is copied unchanged.
             if ((e.isStartElement()) && ((e.asStartElement().getAttributes()).hasNext())) {
             	TAG = e.asStartElement().getName().getLocalPart();
                 if(tagName.equalsIgnoreCase(TAG)){
                 	List<Attribute> newAttr = getModifiedAttributes(e,attrName,value,eventfactory);
                    if (newAttr != null){
            	    	// The element is recreated with an empty prefix and no namespace URI, and
            	    	// only its attributes are carried over.
            	    	eventWriter.add(eventfactory.createStartElement("", null, TAG));
    			        Iterator<Attribute> i = newAttr.iterator();
    			        while(i.hasNext()) {
    			        	Attribute a = i.next();
                         	eventWriter.add(a);
                        }                 
                      eventStore = true;
                    }  	
                 }
             }

        if (!eventStore) 
        eventWriter.add(e);
      else 
      eventStore = false;  
    }
    eventReader.close();
    eventWriter.close();
    
    // copy file to the original file name //
    File dst = new File(root + File.separator + file);
    File src = new File(root + File.separator + tempFile);
    // The original is overwritten only after the whole document has been rewritten; an exception
    // earlier leaves it untouched.
    copyFile(src,dst);
  }   
  catch(Exception e){
      e.printStackTrace();
      throw e;
    } 
  finally{
      // the event reader and writer leave the file streams open
      if (reader != null) reader.close();
      if (fos != null) fos.close();
    }
}

    /**
     * Rebuilds the attribute list in the order the reader reports, with attrName's value replaced.
     * For port it returns null as soon as a protocol not starting with HTTP is seen, wherever that
     * attribute sits, which tells setAttribute to leave the element alone.
     */
    private static List<Attribute> getModifiedAttributes(XMLEvent e, String attrName, String value, XMLEventFactory eventFactory) {
      List<Attribute> newAttr = new ArrayList<Attribute>();
      Attribute tempAttr = null;
      
      Iterator itr = e.asStartElement().getAttributes();
      while(itr.hasNext()) {
        Attribute attr  = (Attribute) itr.next();
        String ATTR_NAME    = attr.getName().toString();
        String ATTR_VALUE   = attr.getValue();
        
        if (ATTR_NAME.equalsIgnoreCase("protocol") && attrName.equalsIgnoreCase("port"))
                if (!ATTR_VALUE.startsWith("HTTP",0)) return null;
            
        if(ATTR_NAME.equalsIgnoreCase(attrName))
          tempAttr = eventFactory.createAttribute(ATTR_NAME,value);
        else
          tempAttr = eventFactory.createAttribute(ATTR_NAME,ATTR_VALUE);
      
      newAttr.add(tempAttr);
      }
      return newAttr;
  }
  
    /**
     * Returns the value of attrName from the first element named tagName that qualifies, or the
     * empty string when no such element carries attrName. Errors are printed, not thrown.
     */
    public static String getAttribute(String fileName, String tagName, String attrName) {
    	
        String file     = fileName + ".xml";
        String TAG      = null;
        String value	= "";
        // 0 means the current element has no protocol attribute yet, 1 a protocol not starting
        // with HTTP, 2 an HTTP protocol.
        int iProtocol	= 0;
        boolean bPort	= false;
        FileReader reader = null;
        
        try{
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        reader = new FileReader(root + File.separator + file);
        XMLEventReader eventReader = inputFactory.createXMLEventReader(reader);

            XMLEventReader filteredEventReader = inputFactory.createFilteredReader(eventReader,
                new EventFilter() {
                 public boolean accept(XMLEvent event) {
                  return !event.isProcessingInstruction();
                 }
                }
              ); 

        while(filteredEventReader.hasNext()){
                XMLEvent e = filteredEventReader.nextEvent();
              if ((e.isStartElement()) && ((e.asStartElement().getAttributes()).hasNext())) {
                  TAG = e.asStartElement().getName().getLocalPart();
                
                 if(tagName.equalsIgnoreCase(TAG)){
                      Iterator itr = e.asStartElement().getAttributes();
                      while(itr.hasNext()){
                                Attribute attr  = (Attribute) itr.next();
                                String ATTR_NAME    = attr.getName().toString();
                                String ATTR_VALUE   = attr.getValue();
                               
                                // Port needs the whole element scanned, because protocol may come
                                // after port; any other attribute returns on its first match.
                                if (attrName.equalsIgnoreCase("port"))
                                  {
                                        if (ATTR_NAME.equalsIgnoreCase("protocol")) {
                                        	iProtocol = 1;
                                        	// startsWith is case-sensitive, so a protocol written
                                        	// in lower case counts as non-HTTP.
                                        	if (ATTR_VALUE.startsWith("HTTP",0))
                                      	  	  iProtocol = 2;
                                        }
                                        if (ATTR_NAME.equalsIgnoreCase(attrName)) {
                                        	bPort = true;
                                        	value = ATTR_VALUE;
                                        }
                                  }
                                else
                                  if (ATTR_NAME.equalsIgnoreCase(attrName)) 
                                      return  ATTR_VALUE;
                       }
                       // A port only counts when the element has no non-HTTP protocol
                       if (bPort && iProtocol != 1) return value;
                       // Both markers are reset for each element, so one element's protocol cannot
                       // veto or allow another element's port. Example: <Connector port="8009"
                       // protocol="AJP/1.3"> sets iProtocol to 1 and is skipped, and a later
                       // <Connector port="8080" protocol="HTTP/1.1"> returns 8080.
                       bPort = false;
                       iProtocol = 0;
                   } 
                }
           }
        eventReader.close();
        return value;
    } 
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      // also on the early returns: the event reader leaves the file open
      try { if (reader != null) reader.close(); } catch (IOException e) { e.printStackTrace(); }
    }
    
    return value; 
  }
  
    /**
     * Overwrites dst from the start, copying 1024 bytes at a time until read returns -1 at the end
     * of the file.
     */
    private static void copyFile(File src, File dst) throws IOException {
          InputStream in = new FileInputStream(src);
          OutputStream out = new FileOutputStream(dst);

          // Transfer bytes from in to out
          byte[] buf = new byte[1024];
          int len;
          while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
          }
          in.close();
          out.close();
  }
}
