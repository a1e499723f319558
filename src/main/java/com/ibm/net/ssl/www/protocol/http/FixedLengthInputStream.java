package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FixedLengthInputStream extends ContentStream implements ManagedStream
{
    HttpClientConnection owner;
    boolean buffered;

    public FixedLengthInputStream(InputStream in, ResourceInfo key, HttpClientConnection c) {
        super(in,key);
        owner=c;
    }

    /**
     *Close the stream and release the connection if appropriate.
     **/
    public void close () throws IOException {
        if(closed)
           return;
        try{
           if(length>position){
              long count = length - position;
              if(count<=available()){
                 long rc = 0;
                 while(rc<count){
                    count -= rc;
                    rc = skip(count);
                 }
              }else{
                 //just close the connection if the rest of the input is not available.
                 owner.close();
              }
           }
           if(!closed && !buffered)
              owner.releaseConnection();
        }finally{
           CacheRegistry.cache.release(key);
           in=null;
           owner=null;
           closed=true;
        }
    }

    /**
     *mark(readlimit) is not supported.
     */
    public boolean markSupported () {
        return false;
    }

    /**
     *mark() is not supported.
     */
    public void mark (int readlimit) {}

    /**
     *reset() is not supported.
     */
    public void reset() throws IOException {
        throw new IOException (unscramble(""));
    }

    public synchronized boolean prefetch()
    {
        try{
            if(closed || (position>=length))
            {
                return false;
            }
            int bytes_needed = length - position;
            int bytes_avail = in.available();
            if(bytes_avail<bytes_needed)
            {
                //do not trigger prefetch unless the whole remainder is
                //already available.
                return false;
            }
            byte[] primed = new byte[bytes_needed];
            DataInputStream din = new DataInputStream(in);
            din.readFully(primed);       // Attempt to buffer entire stream...
            in = new ByteArrayInputStream(primed);
            buffered = true;
            return true;
        }catch(IOException ioe){
            return false;
        }
    }

    // Restores an obfuscated string literal.
    private static String unscramble(String text)
    {
      char[] chars = text.toCharArray();
      int length = chars.length;
      for (int pos = 0; (pos < length); pos++)
      {
        chars[pos] = ((char)(chars[pos] ^ (pos % 5 == 0 ? '<' : pos % 5 == 1 ? 's' : pos % 5 == 2 ? '\005' : pos % 5 == 3 ? '\001' : '\\')));
      }
      return new String(chars);
    }
}
