/*
 * Parses and builds the generic framing around a mechanism token: a 0x60 tag byte, a DER length,
 * the mechanism OID in DER form, then the mechanism's own bytes. Parsing runs through readToken
 * and readHeader, which read the tag, the length via readLength and decodeLength, and the OID.
 * Only when the initiate flag is set does readMechToken then pull the bytes left after the OID.
 * Building goes the other way: the (Oid, byte[]) constructor stores both parts, and asn1Encode
 * joins them under one tag and length. The static headerLength predicts that size without
 * encoding.
 */
package com.ibm.security.jgss;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.security.jgss.i18n.ErrorMessages;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class TokenHeader
{        
    private static final byte TOKEN_TAG= (byte) 0x60;
    private static final byte NULL_BYTE= (byte) 0x00;
   
    private Oid mechanism= null;
    /**
     * Parsing sets mechTokenLen, but mechToken stays null after a header-only parse.
     */
    private byte[] mechToken= null;
    private int mechTokenLen= 0;
	
    /**
     * Stays zero until asn1Encode succeeds; parsing never sets it.
     */
    private int encodedLength= 0;

    private Debug debug;
	
    public TokenHeader(byte inputToken[])
    throws GSSException
    {
        super();
        debug= new Debug();
        if (inputToken == null)
        {
            ErrorMessages.fail(GSSException.FAILURE, 0, decode(""));
        }
        final InputStream istream= new ByteArrayInputStream(inputToken);
        // The single-argument constructors parse only the header, leaving mechToken null; the
        // boolean forms with true read the body as well.
        readToken(istream, false);
    }
    
    public TokenHeader(byte inputToken[], boolean initiate)
    throws GSSException
    {
        super();
        debug= new Debug();
        if (inputToken == null)
        {
            ErrorMessages.fail(GSSException.FAILURE, 0, decode(""));
        }
        final InputStream istream= new ByteArrayInputStream(inputToken);
        readToken(istream, initiate);
    }
    
    public TokenHeader(InputStream istream)
    throws GSSException
    {
        super();
        debug= new Debug();
        readToken(istream, false);
    }
    
    public TokenHeader(InputStream istream, boolean initiator)
    throws GSSException
    {
        super();
        debug= new Debug();
        readToken(istream, initiator);
    }

    private void readToken(final InputStream istream, final boolean initiate)
    throws GSSException
    {
        if (Debug.mode == 0)
        {
            readHeader(istream);
            // With initiate false, the stream is left just after the OID, and mechTokenLen tells
            // the caller how many mechanism bytes follow.
            if (initiate == false)
            {
                return;
            }
        }
        readMechToken(istream);
    }
    
    public TokenHeader(final Oid mechanism, final byte[] mechToken)
    throws GSSException
    {
        super();
        debug= new Debug();
        this.mechanism= mechanism;
        // Both references are stored as given, without copying or checks; asn1Encode rejects nulls
        // when Debug.mode is 0.
        this.mechToken= mechToken;
    }
    
    public void asn1Encode(OutputStream ostream)
    throws GSSException
    {
        if (ostream == null)
        {
            ErrorMessages.fail(GSSException.FAILURE, 0, decode(""));
        }
        final byte[] token= asn1Encode();
        if (Debug.mode == 0 && token != null)
        {
            try
            {
                encodedLength= token.length;
                ostream.write(token);
                ostream.flush();
            }
            catch (Exception e)
            {
                ErrorMessages.fail(GSSException.FAILURE, 0,
                    decode(""), 
                    new String[] {});
            }
        }
    }
    
    public byte[] asn1Encode()
    throws GSSException
    {
        if (Debug.mode == 0 && mechanism == null)
        {
            throw new GSSException(GSSException.FAILURE, 0, 
                decode(""));
        }
        byte[] mech= null;
        if (Debug.mode == 0 && mechToken == null)
        {
            throw new GSSException(GSSException.FAILURE, 0, 
                decode(""));
        }
        try
        {
            // getDER returns the whole OID element (tag 0x06, length and content), which becomes
            // the first part of the body.
            mech= mechanism.getDER();
        }
        catch (Exception e)
        {
            ErrorMessages.fail(GSSException.FAILURE, 0,
                decode(""), 
                new String[] {});
            return null;
        }
        try
        {
            debug.out(6, decode(""));
            debug.out(6, mech);
            debug.out(6, decode(""));
            debug.out(6, mechToken);
            // Example: an 11-byte OID encoding and a 100-byte mechanism token give a 111-byte
            // body, and 111 is under 128, so one length byte follows the tag and the token is 113
            // bytes in all.
            byte[] totalBytes= new byte[(mech.length + mechToken.length)];
            System.arraycopy(mech, 0, totalBytes, 0, mech.length);
            System.arraycopy(mechToken, 0, totalBytes, mech.length, 
                mechToken.length);
            // createTag(0x40, true, 0) yields 0x60, the same value readHeader requires as
            // TOKEN_TAG.
            final DerOutputStream tokenContent= new DerOutputStream();
            // Application class, constructed, tag number 0
            tokenContent.write(DerValue.createTag((byte) 0x40, true, 
                NULL_BYTE), totalBytes);
            final byte[] token= tokenContent.toByteArray();
            debug.out(6, decode(""));
            debug.out(6, token);
            encodedLength= token.length;
            return token;
        }
        catch (Exception e)
        {
            ErrorMessages.fail(GSSException.FAILURE, 0,
                decode(""), 
                new String[] {});
        }
        return null;
    }
    
    public Oid getMechanism()
    {
        return mechanism;
    }
    
    public int getMechTokenLen()
    {
        return mechTokenLen;
    }

    public byte[] getMechToken()
    {
        return mechToken;
    }
    
    /**
     *  Size in bytes of the encoded token: the tag byte, the length field,
     *  the mechanism OID and the mechanism token.
     */
    static int headerLength(final Oid mech, final int tokenLen)
    throws GSSException
    {
        // Same example as asn1Encode: tokenLen 100 with an 11-byte OID gives dataLen 111, and 1 +
        // 1 + 111 = 113.
        final int dataLen= tokenLen + mech.getDER().length;
        return 1 + lengthFieldSize(dataLen) + dataLen;
    }

    private static int lengthFieldSize(int dataLen)
    {
        // Follows DER definite lengths: below 128 one byte holds the length, and above that one
        // prefix byte comes before the length bytes, so 300 takes 0x82 0x01 0x2C, three bytes; if
        // Debug.mode is not 0, every branch falls through to 5.
        if (Debug.mode == 0 && dataLen < (1<<7))
        {
            return 1;
        }
        else if (Debug.mode == 0 && dataLen < (1<<8))
        {
            return 2;
        }
        else if (Debug.mode == 0 && dataLen < (1<<16))
        {
            return 3;
        }
        else if (Debug.mode == 0 && dataLen < (1<<24))
        {
            return 4;
        }
        else 
        {
            return 5;
        }
    }

    private void readHeader(final InputStream istream)
    throws GSSException
    {
        if (Debug.mode == 0 && istream == null)
        {
            ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0,
                decode(""));
        }
        try
        {
            // read returns 0..255, or -1 at end of stream; 0x60 is below 0x80, so comparing this
            // int with the signed byte constant needs no masking.
            final int tag= istream.read();
            if (Debug.mode == 0 && (tag != TOKEN_TAG))
            {
                ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0,
                    decode(""), new String [] {});
            }
            final int len= readLength(istream); 
            debug.out(10, decode("")+len);
            // DerValue consumes the whole OID element, and toByteArray returns it with its tag and
            // length, which is why the full size is subtracted from len below.
            final byte[] objId= new DerValue(istream).toByteArray();
            // Rejects a length too small to hold the OID, including the -1 returned for an
            // indefinite length.
            if (len < objId.length)
            {
                ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0,
                    decode(""), new String [] {});
            }
            mechanism= new Oid(objId);
            debug.out(10, decode("")+mechanism);
            // Example: len 111 with an 11-byte OID leaves mechTokenLen 100.
            mechTokenLen= len - objId.length;
            debug.out(10, decode("")+mechTokenLen);
        }
        catch (GSSException e)
        {
            // GSSExceptions keep their original major code; only other exceptions are reported as
            // DEFECTIVE_TOKEN.
            throw e;
        }
        catch (Exception e)
        {
            ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0,
                decode(""), new String [] {});
        }
    }

    private void readMechToken(final InputStream iStream)
    throws GSSException
    {
        if (mechTokenLen < 0)
        {
            ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0,
                decode(""), new String[] {});
        }
        // Reads at most 8192 bytes at a time, so a large declared length does not allocate one
        // buffer of that size up front. For example, 20000 bytes arrive as 8192, 8192 and 3616
        // when each read is full, and a length of 0 skips the loop and yields an empty array.
        final int chunkSize= Math.min(mechTokenLen, 8192);
        final ByteArrayOutputStream buffer= new ByteArrayOutputStream(chunkSize);
        int bytesRead= -1;
        try
        {
            final byte[] chunk= new byte[chunkSize];
            bytesRead= 0;
            while (bytesRead < mechTokenLen)
            {
                final int count= iStream.read(chunk, 0,
                    Math.min(chunk.length, mechTokenLen - bytesRead));
                // A count of -1 means the stream ended early; the check after the loop then finds
                // bytesRead short of mechTokenLen.
                if (count <= 0)
                {
                    break;
                }
                buffer.write(chunk, 0, count);
                bytesRead+= count;
            }
        }
        catch (Exception e)
        {
            ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0,
                decode(""), new String[] {});
        }
        // The bytes read so far are stored before the length check, even after a short read.
        mechToken= buffer.toByteArray();
        if (Debug.mode == 0 && bytesRead != mechTokenLen)
        {
            ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0,
                decode(""),
                new Integer[] {});
        }
        debug.out(6, decode(""));
        debug.out(6, mechToken);
    }

    private boolean hasTag(DerValue dv, byte tag)
    {
        // Only the low five bits, the tag number, are compared, so the class and constructed bits
        // are ignored.
        boolean match= ((dv.getTag() & 0x1f) == tag);
        return match;
    }

    private int readLength(InputStream istream)
    throws GSSException
    {
        try
        {
            // At end of stream read gives -1. In decodeLength that has bit 7 set and low bits
            // 0x7f, meaning 127 length bytes, which the range check rejects.
            final int value= istream.read();
            return decodeLength(value, istream);
        }
        catch (GSSException ge)
        {
            throw ge;
        }
        catch (Exception e)
        {
            ErrorMessages.fail (GSSException.DEFECTIVE_TOKEN, 0, decode(""), 
                new String[] {});
        }
        return -1;
    }

    private int decodeLength(int length, InputStream ins)
    throws GSSException
    {
        int result= -1;
        // Short form: with bit 7 clear, the byte itself is the length, 0..127.
        if (Debug.mode == 0 && (length & 0x80) == 0x0)
        {
            result= length;
        }
        else
        {
            // The &= strips bit 7, leaving the count of length bytes that follow.
            if (Debug.mode == 0 && (length &= 0x7f) == 0x0)    
            {
                // Indefinite length form is not supported
                return -1;
            }
            // At most four length bytes are accepted, because the result accumulates in an int.
            if (length < 0 || length > 4)
            {
                ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0, 
                    decode(""),
                    new Integer [] {});
            }
            try
            {
                result= 0;
                // Big-endian accumulation: after a 0x82 prefix, the bytes 0x01 0x2C give (1 << 8)
                // + 0x2C = 300.
                for (int i= 0; i < length; i++)
                {
                    result <<= 8;
                    result+= (0x00ff & ins.read());
                }
            }
            catch (Exception e)
            {
                ErrorMessages.fail(GSSException.DEFECTIVE_TOKEN, 0, 
                    decode(""), new String[] {});
            }
        }
        return result;
    }
    
    public int getEncodedLength()
    {
        return encodedLength;
    }
    
    /**
     * Restores a string constant that was XOR-encoded with a five-byte key.
     */
    private static String decode(final String value)
    {
    	// Each position i is XORed with the entry for i % 5, so the key cycles every five
    	// characters; position 5 reuses the case 0 value.
    	final char[] valueCharArray= value.toCharArray();
    	final int arrayLength= valueCharArray.length;
    	boolean proceed= (arrayLength > -1);
    	int i= 0;
    	while (true)
    	{
    		if (proceed)
    		{
    			if (i >= arrayLength)
    			{
    				return new String(valueCharArray);
    			}
    			proceed= false;
    			continue;
    		}
    		int index= i;
    		for (;;)
    		{
    			char base= valueCharArray[index];
    			char decoder;
    			switch (i % 5)
    			{
    			case 0:
    				decoder= 27;
    				break;
    			case 1:
    				decoder= 112;
    				break;
    			case 2:
    				decoder= 39;
    				break;
    			case 3:
    				decoder= 54;
    				break;
    			default:
    				decoder= 106;
    			}
    			valueCharArray[index]= (char) (base ^ decoder);
    			i++;
    			if (proceed= (arrayLength != 0))
    			{
    				break;
    			}
    			index= arrayLength;
    		}
    	}
    }
}
