package com.sun.cacao.invocation.impl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class consumes the output from a stream and builds up a string. This 
 * class was implemented in order to avoid the problem where a process 
 * generating too much output (stdout or stderr) would cause the process
 * to block. 
<pre>      StreamGobbler errorGobbler  = 
          new StreamGobbler(process.getErrorStream() );

      StreamGobbler outputGobbler  = 
          new StreamGobbler(process.getInputStream());

       ... do some work ...
      
      process.waitFor();
 
      result = outputGobbler.getResult();

</pre>
 */
public final class StreamGobbler extends Thread
{

    /** Java logging */
    private static Logger logger = 
        Logger.getLogger("com.sun.cacao.invocation"); 

    /**
     * String that holds the result
     */
    String result = null;


    /**
     * The InputStream that we will consume data from
     */
    InputStream stream = null;


    /**
     * Constructor to create the StreamGobbler
     * @param stream the input stream to consume data from
     */
    public StreamGobbler(InputStream stream)
    {
        // Assigned before start() so the reading thread sees the stream.
        this.stream = stream;
        // Reading begins inside the constructor, so callers must not call start() again; a second
        // start() throws IllegalThreadStateException.
        start();
    }


    /**
     * This is the main method. It reads the input stream as UTF-8 text
     * in chunks of characters and appends them to the result until the
     * end of the stream is reached.
     */
    public void run()
    {

        StringWriter buffer = new StringWriter();
        try {
            // Bytes that are not valid UTF-8 are decoded as replacement characters rather than
            // failing.
            BufferedReader reader =   new BufferedReader( new InputStreamReader(stream, "UTF-8") );


            char[] arr = new char[1024];
            while(true) {
                int count = reader.read(arr);
                if (count == -1) {
                    break;
                }

                // A read can return fewer than 1024 chars, so only the first count are copied.
                buffer.write(arr, 0, count);   
            }
        } catch (Exception e) {
            // An I/O error ends reading and is only logged at FINE; the text read up to that point
            // is still kept.
            logger.log(Level.FINE, "Caught exception ", e);
        } finally {
            // Set in finally so run() always leaves a non-null result, which may be partial.
            result = buffer.toString();
        }
    }


    /**
     * Method to get the result of gobbling 
     *
     * @return the results of gobbling
     */
    public String getResult()
    {
        // Null until run() has finished; join this thread first to be sure of the full text.
        return result;
    }

}
