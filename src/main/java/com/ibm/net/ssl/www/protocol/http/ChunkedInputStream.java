/*
 * Decodes an HTTP chunked body: raw bytes from the source stream collect in rawBuf, a state
 * machine in parseChunks walks size line, data, CRLF and trailer, and chunk payload is queued in
 * chunkBuf for read calls. Blocking reads go through fillBufferBlocking, while available and
 * prefetch use the non-blocking fillBuffer, which reads only what source reports as available.
 * Trailer fields are added to the HttpsRequest headers. When the final empty trailer line is seen,
 * finish hands the connection back to the HttpClientConnection. After an error, or a close before
 * the end, it closes the connection unless prefetch can still complete the body.
 */
package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.HttpsRequest;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body sent with chunked transfer coding, passing trailer
 * fields on to the request headers.
 */
public class ChunkedInputStream extends InputStream implements ManagedStream
{
   private InputStream source;
   private HttpClientConnection handler;
   private HttpsRequest headers;
   /**
    * Declared size of the current chunk, and how many of its payload bytes have been consumed so
    * far.
    */
   private int chunkSize;
   private int chunkRead;
   /**
    * Decoded payload waiting to be read, valid from chunkPos up to chunkLimit.
    */
   private byte[] chunkBuf = new byte[4096];
   private int chunkPos;
   private int chunkLimit;
   /**
    * Undecoded bytes from source, valid from rawPos up to rawLimit; ensureCapacity compacts or
    * grows it.
    */
   private byte[] rawBuf = new byte[32];
   private int rawPos;
   private int rawLimit;
   /**
    * Set on any I/O failure and on most format failures; it stops finish and prefetch from
    * treating the connection as reusable.
    */
   private boolean error;
   private boolean closed;

   static final int STATE_CHUNK_SIZE = 1;
   static final int STATE_CHUNK_DATA = 2;
   static final int STATE_CHUNK_CRLF = 3;
   static final int STATE_TRAILER = 4;
   static final int STATE_DONE = 5;

   /**
    * Current parse step, one of the STATE_ constants; the constructor starts it at
    * STATE_CHUNK_SIZE.
    */
   private int state;

   private void checkOpen() throws IOException
   {
      if(closed)
         throw new IOException(unscramble(""));
   }

   private void ensureCapacity(int bytesToAdd)
   {
      // Makes room for bytesToAdd more bytes by moving the unread bytes to the front or, if that
      // is still too small, copying them into a buffer of exactly remaining plus bytesToAdd.
      // Example: length 32, rawPos 20, rawLimit 30 and 10 to add shifts the 10 unread bytes to
      // index 0 and sets rawLimit to 10.
      if((rawLimit + bytesToAdd) > rawBuf.length)
      {
         int remaining = rawLimit - rawPos;
         if((remaining + bytesToAdd) > rawBuf.length)
         {
            byte[] newBuf = new byte[remaining + bytesToAdd];
            if(remaining > 0)
               System.arraycopy(rawBuf, rawPos, newBuf, 0, remaining);
            rawBuf = newBuf;
         }else{
            if(remaining > 0)
               System.arraycopy(rawBuf, rawPos, rawBuf, 0, remaining);
         }
         rawLimit = remaining;
         rawPos = 0;
      }
   }

   private void finish() throws IOException
   {
      // A null source means finish already ran, so repeat calls do nothing.
      if(source == null)
         return;
      if(!error && state == STATE_DONE){
         handler.releaseConnection();
      }else if(!prefetch()){
         handler.close();
      }
      source = null;     // Cannot touch underlying stream again
   }

   private int readDirect(byte[] data, int offset, int bytes) throws IOException
   {
      int count;
      // Copies straight from source into the caller's array, never past the end of the current
      // chunk; chunkSize 100, chunkRead 90 and a request of 50 reads at most 10 bytes.
      int remaining = chunkSize - chunkRead;
      if(remaining < bytes)
         bytes = remaining;
      if(bytes > 0){
         try{
            count = source.read(data, offset, bytes);
         }catch(IOException e){
            error = true;
            throw e;
         }
         if(count > 0){
            chunkRead += count;
            if(chunkRead >= chunkSize)
               state = STATE_CHUNK_CRLF;
            return count;
         }else{
            error = true;
            throw new IOException(unscramble(""));
         }
      }
      return 0;
   }

   private void parseChunks() throws IOException
   {
      // Consumes as much of rawBuf as the bytes present allow, and returns as soon as a step needs
      // bytes that have not arrived, leaving rawPos at the first unparsed byte.
      while(state != STATE_DONE){
         switch(state){

         case STATE_CHUNK_SIZE:
            int i = rawPos;
            for(; i < rawLimit; i++ ){
               if(rawBuf[i] == (byte)'\n'){
                  break;
               }
            }
            if(i < rawLimit){
               String header = new String(rawBuf, rawPos, i - rawPos + 1);
               // Only the leading hex digits are parsed, so anything after them, such as a chunk
               // extension, is skipped. "1a;x\r\n" gives 26, while a line with no leading digit,
               // or a value beyond int range, makes parseInt fail and raises an IOException.
               int k = 0;
               for (; k < header.length(); k++ ) {
                  if (Character.digit(header.charAt(k),16) == -1) {
                     break;
                  }
               }
               try {
                  chunkSize = Integer.parseInt(header.substring(0,k), 16);
               } catch (NumberFormatException nfe) {
                  error = true;
                  throw new IOException(unscramble(""));
               }
               rawPos = i + 1;
               chunkRead = 0;
               // A zero-size chunk is the last one; only trailer lines follow it.
               if(chunkSize > 0)
                  state = STATE_CHUNK_DATA;
               else
                  state = STATE_TRAILER;
               break;
            }else{    // The entire header is not available yet
               return;
            }

         case STATE_CHUNK_DATA:
            if(rawPos >= rawLimit)
               return;
            // Moves at most the rest of the chunk, limited to the raw bytes present, and compacts
            // or grows chunkBuf the same way ensureCapacity treats rawBuf.
            int dataCount = chunkSize - chunkRead;
            dataCount = Math.min(dataCount, rawLimit - rawPos);
            if(chunkBuf.length < chunkLimit + dataCount)
            {
               int bytesUsed = chunkLimit - chunkPos;

               if(chunkBuf.length < bytesUsed + dataCount)
               {
                  byte[] newBuf = new byte[bytesUsed+dataCount];  // Transfer all data from the buffer
                  System.arraycopy(chunkBuf,chunkPos,newBuf,0,bytesUsed);
                  chunkBuf = newBuf;
               }
               else
                  System.arraycopy(chunkBuf,chunkPos,chunkBuf,0,bytesUsed);
               chunkPos = 0;
               chunkLimit = bytesUsed;
            }
            System.arraycopy(rawBuf,rawPos,chunkBuf,chunkLimit,dataCount);
            rawPos+=dataCount;
            chunkLimit += dataCount;
            chunkRead +=dataCount;
            if((chunkSize-chunkRead)<=0)
               state = STATE_CHUNK_CRLF;
            else
               return;
            break;

         case STATE_CHUNK_CRLF:
            // Both CR and LF must be present before either is checked, so fewer than two unread
            // raw bytes means waiting for more.
            if((rawPos+ 1) >= rawLimit)
               return;
            if(rawBuf[rawPos] != '\r'){
               error = true;
               throw new IOException(unscramble(""));
            }
            if(rawBuf[rawPos+1] != '\n'){
               error = true;
               throw new IOException(unscramble(""));
            }
            rawPos+=2;
            state = STATE_CHUNK_SIZE;
            break;

         case STATE_TRAILER:
            i = rawPos;
            for (; i < rawLimit; i++ ) {
               if (rawBuf[i] == (byte)'\n') {
                  break;
               }
            }
            if (i >= rawLimit) {  // The entire trailer is not available yet.
               return;
            }
            // A line ending in a bare LF, including an empty one, is rejected; every trailer line
            // must end in CRLF.
            if(i==(rawPos)){
               error = true;
               throw new IOException(unscramble(""));
            }
            if (rawBuf[(i-1)] != (byte)'\r') {
               error = true;
               throw new IOException(unscramble(""));
            }
            // We see the \r\n in all cases, the empty trailer case, end of trailer list.
            if(i ==(rawPos+1)){
               state = STATE_DONE;
               // finish runs inside the parse, so the connection is released as soon as the
               // terminating line is read, even before the caller closes the stream.
               finish();
               return;
            }else{
               // Any other line is a name:value trailer field; both parts are trimmed before being
               // added to the request headers.
               String trailerStr = new String(rawBuf, rawPos, i - rawPos);
               int firstColon = trailerStr.indexOf(':');
               if (firstColon == -1) {
                  throw new IOException(unscramble(""));
               }
               String key = trailerStr.substring(0, firstColon).trim();
               String val = trailerStr.substring(firstColon + 1, trailerStr.length()).trim();
               headers.add(key, val);
            }
            rawPos = i + 1;
            break;
         }
      }
   }

   private int fillBuffer() throws IOException
   {
      // Reads only what source reports as available, so this never waits; with nothing available
      // it just returns the payload count already buffered.
      int bytesAvail = source.available();
      if(bytesAvail > 0){
         ensureCapacity(bytesAvail);
         int count;
         try{
            count = source.read(rawBuf, rawLimit, bytesAvail);
         }catch(IOException e){
            error = true;
            throw e;
         }
         // End of stream here marks the error and reports -1 instead of throwing.
         if(count < 0){
            error = true;
            return -1;
         }
         rawLimit += count;
         parseChunks();
      }
      return chunkLimit - chunkPos;
   }

   private int fillBufferBlocking() throws IOException
   {
      for(;;){
         if(state == STATE_DONE)
            return -1;
         // Guarantees at least 32 free bytes, so each read has room.
         ensureCapacity(32);
         int count;
         try{
            count = source.read(rawBuf, rawLimit, rawBuf.length-rawLimit);
         }catch(IOException e){
            error = true;
            throw e;
         }
         if(count < 0){
            error = true;
            throw new IOException(unscramble(""));
         }
         rawLimit += count;
         parseChunks();
         // Loops until a parse step yields payload or reaches the end. Callers arrive here with
         // chunkBuf drained and its indices reset by fill, so the result is the whole buffered
         // count.
         if(chunkLimit > 0)
            return chunkLimit - chunkPos;
      }
   }

   private int fill(boolean wait) throws IOException
   {
      if(state == STATE_DONE)
         return -1;
      // Once every buffered byte has been read, both indices return to 0, so new payload is
      // written from the start of chunkBuf.
      if(chunkPos >= chunkLimit)
         chunkPos = chunkLimit = 0;
      if(wait)
         return fillBufferBlocking();
      else
         return fillBuffer();
   }

   /**
    * Creates a stream that decodes the chunked body read from
    * <code>source</code>.
    */
   public ChunkedInputStream(InputStream source, HttpClientConnection handler, HttpsRequest h) throws IOException {
      this.source = source;
      headers = h;
      this.handler = handler;
      state = STATE_CHUNK_SIZE;
   }

   public synchronized int read() throws IOException {
      checkOpen();
      // Refills with a blocking read only when the buffer is empty; a result of -1 marks the end
      // of the body.
      if(chunkPos >= chunkLimit){
         if(fill(true) <= 0){
            return -1;
         }else{
            return (chunkBuf[chunkPos++] & 0xff);
         }
      } else {
           return (chunkBuf[chunkPos++] & 0xff);
      }
    }

    /**
     * Reads up to <code>len</code> bytes of data into an array of bytes
     * from this input stream.
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset of the data.
     * @param      len   the maximum number of bytes read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data.
     */
   public synchronized int read (byte b[], int off, int len) throws IOException {
      checkOpen();
      if((off < 0) || (off > b.length) || (len < 0) ||
                      ((off + len) > b.length) || ((off + len) < 0)){
         throw new IndexOutOfBoundsException();
      }else if(len == 0){
         return 0;
      }
      int count = chunkLimit - chunkPos;
      if(count <= 0){
         // With nothing buffered in the middle of a chunk, data is read straight into the caller's
         // array, skipping the copy through chunkBuf.
         if(state == STATE_CHUNK_DATA)
            return readDirect(b, off, len);
         count = fill(true);
         if(count < 0)
            return -1;
      }
      // Returns at most what is buffered, so a call may deliver fewer than len bytes even when
      // more of the body remains.
      if(count < len){
         len = count;
      }
      System.arraycopy(chunkBuf, chunkPos, b, off, len);
      chunkPos += len;
      return len;
   }

    /**
     * Returns the number of bytes that can be read from this input
     * stream.
     * @return    the number of bytes that can be read from the input
     *            stream.
     */
   public synchronized int available() throws IOException {
        checkOpen();
        // Uses the non-blocking fill, so it may parse newly arrived bytes, and even finish the
        // body, without waiting.
        int count = fill(false);
        return (count < 0) ? 0 : count;
   }

    /**
     * Closes the stream, releasing or closing the underlying connection.
     */
   public synchronized void close() throws IOException {
      if(closed)
         return;
      // finish decides between releasing and closing the connection before the stream is marked
      // closed.
      finish();
      closed = true;
   }

   public synchronized boolean prefetch()
   {
      // Returns true only if the rest of the body could be parsed from bytes already available,
      // with no error; any exception counts as failure.
      if((source == null) || error)
         return false;
      try{
         fill(false);
      }catch(Exception e){
         return false;
      }
      if(error)
         return false;
      return state == STATE_DONE;
   }

   // Restores an obfuscated string literal.
   private static String unscramble(String text){
      char[] chars = text.toCharArray();
      int length = chars.length;
      for (int pos = 0; (pos < length); pos++){
         chars[pos] = ((char)(chars[pos] ^ (pos % 5 == 0 ? 'P' : pos % 5 == 1 ? 'A' : pos % 5 == 2 ? 'c' : pos % 5 == 3 ? '#' : '3')));
      }
      return new String(chars);
   }
}
