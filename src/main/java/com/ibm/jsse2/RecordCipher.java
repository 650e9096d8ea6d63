/*
 * Encrypts and decrypts single records in place, for the one direction fixed by the encrypt flag
 * at creation. create returns a shared do-nothing instance for the null suite; otherwise it builds
 * an instance around a provider Cipher. encrypt, encryptBuffer, decrypt and decryptBuffer send GCM
 * ciphers to per-record AEAD methods and send other ciphers to update calls on the cipher set up
 * once in the constructor. Block ciphers get padding added before encryption and checked and
 * stripped after decryption, and under TLS 1.1 and later a random block goes in front and is
 * dropped again. GCM records carry an 8-byte explicit nonce and a 16-byte tag and each one uses
 * and then advances a per-instance sequence number, so records must pass through in order.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class RecordCipher {
    
    // single instance used for cipher suites with null ciphers
    static final RecordCipher NULL_CIPHER = new RecordCipher();
    
    /**
     * Built once at class load by strings(); the messages and debug option names used below are
     * looked up here by index.
     */
    private static final String[] strings = strings();
    // debugging support
    private static final Debug debug =
       	Debug.getInstance(decodeString(decodeChars("")));
    
    /**
     * Selects the padding rules and whether an explicit IV block is added or dropped, and supplies
     * the version bytes written into each GCM AAD.
     */
    private final ProtocolVersion		protocolVersion;
    private final Cipher			  		cipher;
    private final SecretKey 				key;
    /**
     * Cipher block size, or 0 for stream ciphers; a nonzero value turns on padding and, for TLS
     * 1.1 and later, the explicit IV block. Set only in the constructor.
     */
    private  int					blockSize;
    /**
     * Taken from the suite's blockMode flag; isComplete uses it to choose between the plain length
     * check and the block-aligned one.
     */
    private final boolean				explicitIv;
    /**
     * Source of the random explicit IV blocks and of the 8-byte GCM explicit nonces.
     */
    private  SecureRandom			random;
    /**
     * The IV passed in, or a cached zero IV; the GCM paths cast it to IvParameterSpec and use its
     * bytes as the implicit nonce prefix, so a GCM instance needs an IV here.
     */
    private  AlgorithmParameterSpec paramSpec;

    /**
     * Created only for GCM at TLS 1.1 or later; its bytes start each AAD and it advances once per
     * successfully processed record, so it has to stay in step with the peer's count for this
     * direction.
     */
    private SequenceNumber		sequence; // for GCM to add implicit nonce
    static final int    TAG_LENGTH = 16;  // for GCM
    
    /**
     * Shared by all instances and created lazily by zeroIv; maps an IV size to one reused zero IV.
     */
    private static  Hashtable<Integer, IvParameterSpec>		ivCache;

    // Private constructor used only for null ciphers
    private RecordCipher() {
        // Only the final fields are set; with cipher null, encrypt, encryptBuffer, decrypt and
        // decryptBuffer return the length unchanged before touching blockSize, random or sequence.
        protocolVersion = ProtocolVersion.DEFAULT;
        cipher = null;
        explicitIv = false;
        key = null;
    }
    
    private RecordCipher(ProtocolVersion protocolVersion, CipherSuites.CipherSuite cipherSuite, SecretKey key,
    			         IvParameterSpec iv, SecureRandom random,
                         boolean encrypt) throws NoSuchAlgorithmException {
        // Note that cipherSuite has already been checked for null encryption
    	byte[]  aad = null;
        
        // Any failure while fetching or initializing the cipher surfaces as
        // NoSuchAlgorithmException: one from CipherSupport passes through unchanged, while other
        // exceptions and initializer errors are wrapped with the suite in the message.
        try {
            this.protocolVersion = protocolVersion;
            cipher = CipherSupport.getCipher(cipherSuite.transformation);
            this.key = key;
            int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            explicitIv = cipherSuite.blockMode;
            // Callers may pass null for random; the instance from CipherSupport is used instead.
            if (random == null) {
                random = CipherSupport.getSecureRandom();
            }
            this.random = random;
            
            // Generate an IV parameter object to initialize the cipher. If an
            // IV was passed to us, we use that. Otherwise, when decrypting with
            // protocol versions to which it applies, we use the zero value.
            if (iv == null && cipherSuite.ivSize != 0 &&
                    cipherMode == Cipher.DECRYPT_MODE &&
                    protocolVersion.version >= ProtocolVersion.TLS11.version) {
                // The first decrypted block at these versions is the explicit IV block, which
                // decrypt and decryptBuffer drop after decryption.
                iv = zeroIv(cipherSuite.ivSize);
            }
            this.paramSpec = iv;

            if (isGcm(cipher)) {
                // GCM mode requires a GCMParameterSpec to initialize the cipher;
                // the real nonce is set for each record
                aad = new byte[] {1,1,1,1,1,1};
                // The init and AAD here only prepare the cipher object: each of the four GCM
                // record methods calls init again with its own 12-byte nonce, and init discards
                // earlier state including this AAD.
                GCMParameterSpec spec = new GCMParameterSpec(128, new byte[0]);
                cipher.init(cipherMode, key, spec);
	       	    cipher.updateAAD(aad, 0, aad.length);
            } else {
                // Non-GCM ciphers are initialized once here and then fed record after record with
                // update, so the cipher's state carries from one record to the next and records
                // must be processed in order.
                cipher.init(cipherMode, key, paramSpec, random);

                if (debug != null && Debug.isOn(strings[11])) {
                    System.out.println(strings[5] + cipherSuite.transformation
                            + strings[10] + cipher.getProvider());
                }
            }

	        // A stream cipher reports a block size of 1 (or 0); either way blockSize ends up 0,
	        // which makes the record methods skip padding and the explicit IV block.
	        blockSize = cipher.getBlockSize();
	        if (blockSize == 1) {
	            blockSize = 0;      // no padding required for stream ciphers
            }
            
	        // The GCM paths read sequence for every record, so they rely on this branch having
	        // run.
	        if (protocolVersion.version >= ProtocolVersion.TLS11.version && isGcm(cipher)) {
	            sequence = new SequenceNumber();
            }
            
		} catch (NoSuchAlgorithmException e) {
		    throw e;
		} catch (Exception e) {
		    throw new NoSuchAlgorithmException(strings[33] + cipherSuite, e);
		} catch (ExceptionInInitializerError e) {
           throw new NoSuchAlgorithmException(strings[33] + cipherSuite, e);
        }
    }
    
    // Return RecordCipher object to use to encrypt or decrypt data for this cipher suite.
    
    static RecordCipher create(ProtocolVersion protocolVersion,
                               CipherSuites.CipherSuite suite,
                               SecretKey key,
                               IvParameterSpec iv,
                               SecureRandom random,
                               boolean encrypt) throws NoSuchAlgorithmException {
        // Disallowed suites are refused before any cipher is looked up.
        if (!suite.allowed) {
            throw new NoSuchAlgorithmException(strings[30] + suite);
        }
        // The null suite gets the shared instance whatever key, IV, random or direction is passed.
        if (suite == CipherSuites.NULL_CIPHER) {
            /*
             * Shared instance of RecordCipher to minimize object allocation.
             * The object allocated for this case has no state and does not depend on the inputs.
             */
            return NULL_CIPHER;
        } else {
            return new RecordCipher(protocolVersion, suite, key, iv, random, encrypt);
        }
    }

    // Return a fixed all-zero IV
    private static IvParameterSpec zeroIv(int ivSize) {
        // Lazy creation of the shared cache on first use.
        if (ivCache == null) {
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        // One IvParameterSpec per size is created and then handed out to every later caller asking
        // for that size.
        IvParameterSpec iv = ivCache.get(ivSize);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[ivSize]);
            ivCache.put(ivSize, iv);
        }
        return iv;
    }
    
    /**
     * Encrypt data in place in the byte array.
     */
    int encrypt(byte[] b, int ofs, int len, byte contentType) {
        // The null cipher leaves the bytes as they are.
        if (cipher == null) {
            return len;
        }
        
        if (isGcm(cipher)) {
        	return encryptGcm(b, ofs, len, contentType);
	    }
        
        try {
            // Padding and the IV block apply only to block ciphers; for a stream cipher the data
            // is encrypted as given.
            if (blockSize != 0) {
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    // TLS 1.1 and later: random explicit IV block in front of the data
                    byte[] prefix = new byte[blockSize];
                    // The plaintext is shifted up by one block and the random block is written in
                    // front, so b must have room for one extra block plus up to blockSize padding
                    // bytes after ofs + len.
                    random.nextBytes(prefix);
                    System.arraycopy(b, ofs, b, ofs + prefix.length, len);
                    System.arraycopy(prefix, 0, b, ofs, prefix.length);
                    len += prefix.length;
                }
                // Padding is computed over the IV block and the data together; addPadding throws
                // if b is too short to hold it.
                len = addPadding(b, ofs, len, blockSize);
            }
            
            if (debug != null  && Debug.isOn(strings[2])) {
                HexDumpEncoder hexDump = new HexDumpEncoder();
                System.out.println(strings[0] + len);
                dump(hexDump, b, ofs, len);
            }
            
            // Padded input is a whole number of blocks (any length for a stream cipher), so an
            // in-place update must return exactly len bytes; a different count throws instead of
            // producing a short record.
            int newLen = cipher.update(b, ofs, len, b, ofs);
            if (newLen != len) {
                throw new RuntimeException(strings[1] + cipher.getProvider().getName());
            }
            return newLen;
        } catch (ShortBufferException e) {
            // A short output buffer is reported as an index error, as the output is the same
            // array.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
        
    }

    /**
     * Encrypt data in place in the byte buffer.
     */
    int encryptBuffer(ByteBuffer buf, Byte contentType) {
        // Returns the number of encrypted bytes; the null cipher just marks all remaining bytes as
        // consumed by moving position to limit.
        int origLen = buf.remaining();
        if (cipher == null) {
            buf.position(buf.limit());
            return origLen;
        }

        if (isGcm(cipher)) {
        	return encryptGcmBuffer(buf, contentType.byteValue());
	    }

        try {
            int origPos = buf.position();
            int len = origLen;
            // Example with blockSize 16, 20 plaintext bytes at position 0 and TLS 1.2: the prefix
            // raises the limit to 36, padding raises it to 48, and position goes back to 0 for the
            // update.
            if (blockSize != 0) {
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    // TLS 1.1 and later: random explicit IV block in front of the data
                    byte[] prefix = new byte[blockSize];
                    random.nextBytes(prefix);
                    byte[] contentCopy = null;
                    // Slow and ugly...
                    int origLimit = buf.limit();
                    // An array-backed buffer is shifted inside its backing array (adjusted by
                    // arrayOffset); raising the limit by one block requires that much spare
                    // capacity.
                    if (buf.hasArray()) {
                        int offset = buf.arrayOffset();
                        byte[] array = buf.array();
                        System.arraycopy(array, offset + origPos,
                                array, offset + origPos + prefix.length, origLimit - origPos);
                        buf.limit(origLimit + prefix.length);
                    } else {
                        // Otherwise the content is copied out and written back one block further
                        // on.
                        contentCopy = new byte[origLimit - origPos];
                        buf.get(contentCopy, 0, origLimit - origPos);
                        buf.position(origPos + prefix.length);
                        buf.limit(origLimit + prefix.length);
                        buf.put(contentCopy);
                    }
                    // The random block fills the gap in front, then position returns to the start
                    // of the record.
                    buf.position(origPos);
                    buf.put(prefix);
                    buf.position(origPos);
                }
                // addPaddingBuffer leaves position and limit at the padded end, so position is
                // reset before encryption.
                len = addPaddingBuffer(buf, blockSize);
                buf.position(origPos);
            }

            if (debug != null  && Debug.isOn(strings[2])) {
                HexDumpEncoder hexDump = new HexDumpEncoder();
                System.out.println(strings[0] + len);
                dump(hexDump, buf);
                // The dump reads the buffer from its position, so position is restored before
                // encryption.
                buf.position(origPos);
            }

            // update reads from a duplicate and writes into buf at the same position; both advance
            // by the bytes processed, so equal positions afterwards confirm input and output
            // stayed aligned.
            ByteBuffer outBuf = buf.duplicate();
            int newLen = cipher.update(outBuf, buf);
            if (buf.position() != outBuf.position()) {
                throw new RuntimeException(strings[28]);
            }
            if (newLen != len) {
                throw new RuntimeException(strings[1] + cipher.getProvider().getName());
            }
            return newLen;
        } catch (ShortBufferException e) {
            // The original exception is kept as the cause.
            RuntimeException re = new RuntimeException(e.toString());
            re.initCause(e);
            throw re;
        }

    }
    
    /**
     * Special method that takes a ByteBuffer to encrypt the data
     * 
     * Encrypt data in place in the byte buffer.
     */	
    
    int encryptGcmBuffer(ByteBuffer buf, byte contentType) {
    	
    	// Reads the plaintext between position and limit, seals it under a fresh nonce and writes
    	// explicit nonce, ciphertext and tag back from the original position. Example: 100
    	// plaintext bytes become 8 + 100 + 16 = 124, so the limit moves to origPos + 124 (capacity
    	// must allow it) and position ends there.
    	int origPos = buf.position();
    	int len     = buf.remaining();
    	int origLimit = buf.limit();
    	
    	byte[] finalBytes;
    	
    	// create explicit nonce
		byte[] explicitNonce = new byte[8];
    	
        // the nonce is the implicit part from the IV parameter followed by
        // the random explicit part
    	random.nextBytes(explicitNonce);
    	
    	// The length in the AAD is the plaintext length, which the receiver recomputes after
    	// stripping nonce and tag.
    	byte[] aad = buildAad(sequence.toByteArray(), contentType, len);
        // 12-byte GCM nonce: implicit prefix from paramSpec, then this record's random explicit
        // part.
        byte[] iv = buildNonce(((IvParameterSpec) paramSpec).getIV(), explicitNonce);
 		
		// store data given to us by message into plainTxt
		byte[] plainTxt = new byte[origLimit - origPos];
    	// Absolute gets, so the buffer's position is not moved while copying.
    	for (int i = 0; i < plainTxt.length; i++) {
    		plainTxt[i] = buf.get(origPos + i);
    	}
    	
    	if (debug != null && Debug.isOn(strings[2])) {
    		HexDumpEncoder hd = new HexDumpEncoder();
    		System.out.println(strings[6]);
    		System.out.println(strings[9]); 
    		dump(hd, iv);
      		System.out.println(strings[4]);
     		dump(hd, aad);
    		System.out.println(strings[7] + len);
      		dump(hd, plainTxt);
    	}
    	
    	// cipherTxt is plainTxt length + tag length
		byte[] cipherTxt = new byte[origLimit-origPos+TAG_LENGTH];
		
		// A 128-bit tag, matching TAG_LENGTH of 16 bytes.
		AlgorithmParameterSpec spec = new GCMParameterSpec(128, iv);
		
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			cipher.updateAAD(aad, 0, aad.length);
			// doFinal writes the ciphertext followed by the tag, filling cipherTxt exactly.
			cipher.doFinal(plainTxt, 0, plainTxt.length, cipherTxt, 0);
			
            if (debug != null && Debug.isOn(strings[2])) {
        		HexDumpEncoder hd = new HexDumpEncoder();
        		System.out.println(strings[24]);
        		dump(hd, cipherTxt);
        	}
		} catch (Exception e) {
			// On failure nothing is written back and the sequence number does not advance.
			throw new RuntimeException(strings[8] + e.getMessage());
		}
		
		// create finalBytes (explicitNonce + cipherTxt)
		finalBytes = new byte[cipherTxt.length + explicitNonce.length];
    	
    	// copy explicitNonce into finalBytes
        System.arraycopy(explicitNonce, 0, finalBytes, 0, explicitNonce.length);
    	
        // copy cipherTxt into finalBytes
        System.arraycopy(cipherTxt, 0, finalBytes, explicitNonce.length, cipherTxt.length);
        	
        // Advanced only after the record has been sealed, so both sides count the same records.
        sequence.increment();
        
        int origFinal = origPos + finalBytes.length;
    	
        //copy finalBytes back into buffer
        buf.limit(origFinal);
    	// The nonce and ciphertext overwrite the plaintext starting at its original position.
    	buf.position(origPos);
    	
    	buf.put(finalBytes, 0, finalBytes.length);
    	
    	buf.position(origFinal);
    	return finalBytes.length;
    	 	
    }
    
    /**
     * Special method that takes a ByteBuffer to decrypt the data
     * 
     * Decrypt data in place in the byte buffer.
     */	
    private int decryptGcmBuffer(ByteBuffer buf, byte contentType) throws BadPaddingException {
    	
    	byte[] plainTxt;
    	
    	// Expects explicit nonce, ciphertext and tag between position and limit; decryptBuffer has
    	// already checked for at least 24 bytes. Example: 124 bytes give ciphertextLength 100.
    	int origPos = buf.position();
    	int origLimit = buf.limit();
    	int len = origLimit - origPos;
    	
    	byte[] explicitNonce = new byte[8];
    	
    	// Absolute gets leave position at origPos, which the later put relies on.
    	for (int i =0; i < 8; i++) {
        		explicitNonce[i] = buf.get(origPos+i);
    	}
    	
    	byte[] iv = buildNonce(((IvParameterSpec) paramSpec).getIV(), explicitNonce);
    	int ciphertextLength = len-explicitNonce.length-TAG_LENGTH;
    	// The AAD uses the plaintext length, matching what the sender authenticated.
    	byte[] additionalAuthData = buildAad(sequence.toByteArray(), contentType, ciphertextLength);
    	
    	byte[] cipherTxt = new byte[ciphertextLength+TAG_LENGTH];
    	plainTxt = new byte[ciphertextLength];
    	
    	// set cipherText to be message data (tag + data)
    	for (int i = 0; i < ciphertextLength+TAG_LENGTH; i++) {
    		// Ciphertext and tag start after the 8 nonce bytes.
    		cipherTxt[i] = buf.get(origPos+8+i);
    	}
    	
    	try {
			AlgorithmParameterSpec spec = new GCMParameterSpec(128, iv);
    		cipher.init(Cipher.DECRYPT_MODE, key, spec);
            if (debug != null && Debug.isOn(strings[11])) {
                System.out.println(strings[5] + cipher.getAlgorithm()
                        + strings[10] + cipher.getProvider());
            }
			cipher.updateAAD(additionalAuthData, 0, additionalAuthData.length);
			// A failed tag check throws BadPaddingException (passed through below) before anything
			// is written back or the sequence advances.
			cipher.doFinal(cipherTxt, 0, cipherTxt.length, plainTxt, 0);

		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(strings[18] + e.getMessage());
		}
    	
        if (debug != null && Debug.isOn(strings[2])) {
    		HexDumpEncoder hd = new HexDumpEncoder();
    		System.out.println(strings[15]); 
    		System.out.println(strings[16]);
    		dump(hd, iv);
    		System.out.println(strings[17]);
    		dump(hd, additionalAuthData);
    		System.out.println(strings[14] + plainTxt.length);
    	    dump(hd, plainTxt);
    	}
    	
    	// the buffer is still positioned at origPos
    	buf.put(plainTxt, 0, plainTxt.length);
    	// The put advanced position to origPos plus the plaintext length, so with this limit
    	// nothing remains and the plaintext sits from origPos up to the limit.
    	buf.limit(origPos + plainTxt.length);

        // Advances only after successful authentication.
        sequence.increment();
        return plainTxt.length;
    }
    
    /**
     * Decrypt data. The data must be byte[] array.
     */
    int decrypt(byte[] b, int ofs, int len, int tagLen,
            byte contentType) throws BadPaddingException {
        // The null cipher returns the length unchanged.
        if (cipher == null) {
            return len;
        }
        
        if (isGcm(cipher)) {
        	return decryptGcm(b, ofs, len, contentType);
        }
        
        try {
            // All len bytes are decrypted in place first; padding is then checked on the
            // plaintext.
            int newLen = cipher.update(b, ofs, len, b, ofs);
            if (newLen != len) {
                throw new RuntimeException(strings[1] + cipher.getProvider().getName());
            }
            if (debug != null  && Debug.isOn(strings[2])) {
                HexDumpEncoder hexDump = new HexDumpEncoder();
                dump(hexDump, b, ofs, newLen);
            }
    
            if (blockSize != 0) {
                // At least tagLen bytes must remain after the padding is removed, or removePadding
                // throws.
                newLen = removePadding(b, ofs, newLen, tagLen, blockSize, protocolVersion);
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    // TLS 1.1 and later: drop the explicit IV block in front of the data
                    if (newLen < blockSize) {
                        // Fewer bytes than one block means the explicit IV block itself is absent.
                        throw new BadPaddingException(strings[21]);
                    }
                    // Moves the content down over the IV block so it starts at ofs again.
                    System.arraycopy(b, ofs + blockSize, b, ofs, newLen - blockSize);
                    newLen -= blockSize;
                }
            }
            
            // The result excludes padding and the IV block but still includes the tagLen bytes.
            return newLen;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
        
    }
    
    /**
     * Decrypt data. The data must be ByteBuffer
     */
    int decryptBuffer(ByteBuffer buf, int tagLen, byte contentType) throws BadPaddingException {
        // The null cipher consumes the buffer and reports its full length.
        int origLen = buf.remaining();

        if (cipher == null) {
            buf.position(buf.limit());
            return origLen;
        }

        if (isGcm(cipher)) {
            // A GCM record needs at least the 8-byte nonce and the 16-byte tag.
            if (origLen < 8 + TAG_LENGTH) {
                throw new BadPaddingException(strings[21]);
            }
        	return decryptGcmBuffer(buf, contentType);
        }

        try {
            int origPos = buf.position();
            // Use a duplicate ByteBuffer to avoid rewinding the original
            ByteBuffer outBuf = buf.duplicate();
            // Decrypts in place, reading from a duplicate and writing into buf at the same
            // position.
            int newLen = cipher.update(outBuf, buf);
            if (newLen != origLen) {
                throw new RuntimeException(strings[1] + cipher.getProvider().getName());
            }
            if (debug != null  && Debug.isOn(strings[2])) {
                try {
                    HexDumpEncoder hexDump = new HexDumpEncoder();
                    System.out.println(strings[22] + newLen);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    // Dumps from origPos on a duplicate, so buf keeps its position.
                    hexDump.encodeBuffer(buf.duplicate().position(origPos), bOut);
                    System.out.println(bOut.toString(strings[20]));
                } catch (IOException e) {
                }
            }
    
            if (blockSize != 0) {
                // removePaddingBuffer reads from position to limit and leaves both at the end of
                // the unpadded data. Example: 48 bytes, blockSize 16, last byte 11 give 36;
                // dropping the IV block leaves 20, with the limit at origPos + 20.
                buf.position(origPos);
                newLen = removePaddingBuffer(buf, tagLen, blockSize, protocolVersion);
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    // TLS 1.1 and later: drop the explicit IV block in front of the data
                    if (newLen < blockSize) {
                        throw new BadPaddingException(strings[21]);
                    }
                    byte[] contentCopy = null;
                    // This limit is already the end of the unpadded data.
                    int origLimit = buf.limit();
                    // The content after the IV block is moved down to origPos, either inside the
                    // backing array or through a temporary copy.
                    if (buf.hasArray()) {
                        int offset = buf.arrayOffset();
                        byte[] array = buf.array();
                        System.arraycopy(array, offset + origPos + blockSize,
                                array, offset + origPos, origLimit - origPos - blockSize);
                        buf.limit(origLimit - blockSize);
                    } else {
                        contentCopy = new byte[origLimit - origPos - blockSize];
                        buf.position(origPos + blockSize);
                        buf.get(contentCopy);
                        buf.position(origPos);
                        buf.put(contentCopy);
                        buf.limit(origLimit - blockSize);
                    }
                    // Position at the limit marks the record as consumed; the plaintext starts at
                    // origPos.
                    buf.position(buf.limit());
                    newLen -= blockSize;
                }
            }

            return newLen;
        } catch (ShortBufferException e) {
            RuntimeException re = new RuntimeException(e.toString());
            re.initCause(e);
            throw re;
        }

    }

    /*
     * Add the minimum padding so the data is a multiple of the block size.
     */
    private static int addPadding(byte[] data, int dataOffset, int dataLen,
            int blockSize) {
        // Example with blockSize 16 and dataLen 20: 21 is not a multiple, 21 + 15 = 36, minus 36 %
        // 16 = 4 gives 32, so 12 padding bytes each holding 11. With dataLen 15 a single byte 0 is
        // added.
        int paddedLength = dataLen + 1;

        if ((paddedLength%blockSize) != 0) {
            paddedLength += blockSize - 1;
            paddedLength
                    -= (paddedLength%blockSize);
        }
        // Padding count in the range 1..blockSize; every padding byte holds this count minus one,
        // which is the value the receiver reads from the last byte.
        byte paddingByte = (byte) (paddedLength - dataLen);
        // Checked before any byte is written, so a too-short array is left untouched.
        if (data.length < (paddedLength + dataOffset) ) {
            throw new IllegalArgumentException(strings[3]);
        }

        int offset = dataOffset + dataLen;
        for (int i=0; i < paddingByte; i++) {
            data[offset++] = (byte) (paddingByte - 1);
        }

        return paddedLength;
    }

    /*
     * Add the minimum padding so the data is a multiple of the block size.
     */
    private static int addPaddingBuffer(ByteBuffer buf, int blockSize) {
        int dataLen = buf.remaining();
        int dataPos = buf.position();
        int paddedLength = dataLen + 1;

        if ((paddedLength%blockSize) != 0) {
            paddedLength += blockSize - 1;
            paddedLength
                    -= (paddedLength%blockSize);
        }
        byte paddingByte = (byte) (paddedLength - dataLen);
        // Raising the limit needs spare capacity; ByteBuffer.limit throws if it passes capacity.
        buf.limit(paddedLength + dataPos);

        int offset = dataPos + dataLen;
        for (int i=0; i < paddingByte; i++) {
            // Absolute puts write the padding without moving position.
            buf.put(offset++, (byte) (paddingByte - 1));
        }
        // Position and limit both end after the padding, leaving nothing remaining; callers reset
        // position themselves.
        buf.position(offset);
        buf.limit(offset);

        return paddedLength;
    }

    /*
     * Compare the bytes of the range against value, going round the range
     * until 257 bytes have been examined. Returns an array containing:
     *   array[0] = number of bytes that didn't match.
     *   array[1] = number of bytes that did match.
     */
    private static int[] countByteMatches(byte[] data, int offset, int len, byte value) {
        // An empty range is refused, since the scan below would never finish.
        if (len <= 0) {
            throw new RuntimeException(strings[31]);
        }
        int pos;
        int lastpos = offset + len;
        int i = 0;
        int[] matchArray = { 0, 0 };
        do {
            pos = offset;
            // i counts comparisons across all passes, so the scan stops after 257 whatever the
            // range length.
            while (pos < lastpos && i <= 256) {
                if (data[pos++] != value) {
                    ++matchArray[0];
                } else {
                    ++matchArray[1];
                }
                ++i;
            }
        } while (i <= 256);
        return matchArray;
    }

    /*
     * Compare the remaining bytes of the buffer against value, going round
     * them until 257 bytes have been examined. Returns an array containing:
     *  array[0] = number of bytes that didn't match.
     *  array[1] = number of bytes that did match.
     */
    private static int[] countBufferMatches(ByteBuffer buf, byte value) {
        // An empty buffer is refused, since the scan below would never finish.
        if (!buf.hasRemaining()) {
            throw new RuntimeException(strings[32]);
        }
        int i = 0;
        int[] matchArray = { 0, 0 };
        // The mark sits at the starting position and each pass resets to it; callers pass
        // duplicates, so their own buffer's mark and position do not change.
        buf.mark();
        do {
            while (buf.hasRemaining() && i <= 256) {
                if (buf.get() != value) {
                    ++matchArray[0];
                } else {
                    ++matchArray[1];
                }
                ++i;
            }
            buf.reset();
        } while (i <= 256);
        return matchArray;
    }

    /*
     * Check the padding of the specified data.
     * Returns the length of the data without padding; throws for bad padding.
     */
    private static int removePadding(byte[] data, int dataOffset, int dataLen, int tagLen,
            int blockSize, ProtocolVersion version) throws BadPaddingException {

        // The last decrypted byte holds the padding count minus one.
        int paddingByte = data[dataOffset + dataLen - 1] & 0xff;
        // Example: 48 bytes ending in 11 leave newLen 36, with tagLen 20 still fitting.
        int newLen = dataLen - (paddingByte + 1);
        if (newLen - tagLen < 0) {
            // examine the bytes anyway before failing
            countByteMatches(data,
                    dataOffset, dataLen, (byte) (paddingByte & 0xff));
            // The bytes are scanned before throwing, so a too-long padding value still goes
            // through a 257-comparison scan.
            throw new BadPaddingException(strings[27] + paddingByte);
        }
        // Scans only the padding region, which includes the final count byte itself.
        int[] matches = countByteMatches(data,
                (dataOffset + newLen), (paddingByte + 1), (byte) (paddingByte & 0xff));

        if (version.version >= ProtocolVersion.TLS10.version) {
            // every padding byte must hold the padding length
            if (matches[0] != 0) {
                // At TLS 1.0 and later any mismatching byte fails the record.
                throw new BadPaddingException(strings[25]);
            }
        } else {
            // older versions only limit the padding length to the block size
            if (paddingByte > blockSize) {
                // Older versions ignore the padding contents and reject only a count above the
                // block size.
                throw new BadPaddingException(strings[26]);
            }
        }

        // The caller's bytes are not changed; only the shorter length is returned.
        return newLen;
    }
    
    /*
     * Check the padding of the specified data.
     * Returns the length of the data without padding; throws for bad padding.
     */
    private static int removePaddingBuffer(ByteBuffer buf, int tagLen, 
            int blockSize, ProtocolVersion version) throws BadPaddingException {
        int newLen = buf.remaining();
        int dataPos = buf.position();
        // Absolute get of the last byte, leaving position at the data start.
        int paddingByte = buf.get(dataPos + newLen - 1) & 0xff;
        newLen -= paddingByte + 1;
        if (newLen - tagLen < 0) {
            // examine the bytes anyway before failing
            countBufferMatches(buf.duplicate(),
                    (byte) (paddingByte & 0xff));
            // The bytes are scanned before throwing, as in removePadding.
            throw new BadPaddingException(strings[27] + paddingByte);
        }
        // The duplicate starts at the padding region and runs to the original limit.
        int[] matches = countBufferMatches(buf.duplicate().position(dataPos + newLen),
                (byte) (paddingByte & 0xff));

        if (version.version >= ProtocolVersion.TLS10.version) {
            // every padding byte must hold the padding length
            if (matches[0] != 0) {
                throw new BadPaddingException(strings[25]);
            }
        } else {
            // older versions only limit the padding length to the block size
            if (paddingByte > blockSize) {
                throw new BadPaddingException(strings[26]);
            }
        }
        // Position and limit end at the unpadded end; decryptBuffer takes this limit as the new
        // data end.
        buf.position(dataPos + newLen);
        buf.limit(dataPos + newLen);
        return newLen;
    }

    // Runs the data through doFinal; returns null on any error
    byte[] doFinal(byte[] b) {
        try {
            // Failures of any kind yield null; close relies on this when finishing the cipher with
            // an empty input.
            return cipher.doFinal(b);
        } catch (Exception e) {
            return null;
        }
    }
    
    // Finishes the cipher and releases a PKCS#11 key
	void close() {
        // Exceptions are swallowed, so close does not throw.
        try{
            if (cipher != null) {
                doFinal(new byte[0]);
            }
	        // For a P11Key, rm is called on it after the cipher is finished.
	        if (key != null && key instanceof P11Key) {
	            if (debug != null && Debug.isOn(strings[11])) {
	                System.out.println(strings[19]);
	            }
	            ((P11Key)key).rm();
	        }
        } catch( Exception e)
        {
          // ignore
        }
    }

    boolean isExplicitIv() {
        return explicitIv;
    }

    boolean isNull() {
        // True only for instances without a cipher, such as NULL_CIPHER.
        return cipher == null;
    }

    /**
     * Returns true if rawLength is enough for a record of encryptedLength bytes:
     * for stream ciphers any length at least as large, for block ciphers a
     * whole number of blocks that also leaves room for padding and, where
     * used, the explicit IV block.
     */
    boolean isComplete(int encryptedLength, int rawLength) {
        if (!explicitIv) {
            // Without block mode, any raw length at least as large as the expected one is enough.
            return (rawLength >= encryptedLength);
        }
        
        // Example with blockSize 16 at TLS 1.2 and encryptedLength 20: 21 (padding count byte), at
        // least 16, plus 16 for the IV gives 37; raw 48 passes, raw 32 fails and raw 40 fails as
        // not block-aligned.
        if ((rawLength%blockSize) == 0) {
            ++encryptedLength;
            if (encryptedLength < blockSize) {
                encryptedLength = blockSize;
            }
            if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                // TLS 1.1 and later: explicit IV block in front of the data
                encryptedLength += blockSize;
            }
            
            if (rawLength >= encryptedLength) {
                return true;
            }
        }
        return false;
    }
    
    /*
     * Encryption and decryption for GCM-mode ciphers
     */
    
    private int encryptGcm(byte[] data, int ofs, int len, byte contentType) {
        // Output overwrites data from ofs as 8-byte nonce, ciphertext and 16-byte tag, so data
        // needs len + 24 bytes from ofs. Example: 300 plaintext bytes return 324.
        byte[] explicitNonce, aad, iv, plainTxt, cipherTxt;
        
    	// take given data into plainTxt array
    	plainTxt = new byte[len];
    	// The plaintext is copied out first because the output overwrites it in data.
    	System.arraycopy(data, ofs, plainTxt, 0, len);
    	
    	// this is the explicit nonce to be prepended to the fragment
    	explicitNonce = new byte[8];
    	
        // the nonce is the implicit part from the IV parameter followed by
        // the random explicit part
    	random.nextBytes(explicitNonce);
    	
    	// AAD = 13 bytes fixed (sequence number [8 bytes] + content type [1 byte] +
		//                       protocol version [2 bytes] + plainText.length [2 bytes]
    	aad = buildAad(sequence.toByteArray(), contentType, len);

        // 12-byte nonce: implicit prefix from paramSpec plus the fresh explicit part.
        iv = buildNonce(((IvParameterSpec) paramSpec).getIV(), explicitNonce);
 		 			
    	if (debug != null && Debug.isOn(strings[2])) {
    		HexDumpEncoder hd = new HexDumpEncoder();
    		System.out.println(strings[6]);
    		System.out.println(strings[9]);
    		dump(hd, iv);
    		System.out.println(strings[4]);
    		dump(hd, aad);
    		System.out.println(strings[7] + len);
    		dump(hd, plainTxt);
    	}
    	
    	// cipherTxt is plainTxt length + tag length
		cipherTxt = new byte[plainTxt.length+TAG_LENGTH];
		
		AlgorithmParameterSpec spec = new GCMParameterSpec(128, iv);
		
		try {
			// Each record re-initializes the cipher with its own nonce, discarding any state from
			// earlier records.
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            if (debug != null && Debug.isOn(strings[11])) {
                System.out.println(strings[5] + cipher.getAlgorithm()
                        + strings[10] + cipher.getProvider());
            }
			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(plainTxt, 0, plainTxt.length, cipherTxt, 0);
		}
		catch (Exception e) {
			// On failure data is unchanged and the sequence number does not advance.
			throw new RuntimeException(strings[8] + e.getMessage());
		}

        int totalSize = cipherTxt.length + explicitNonce.length;
		byte[] finalBytes = new byte[totalSize];
		
		// copy explicitNonce into finalBytes
        System.arraycopy(explicitNonce, 0, finalBytes, 0, explicitNonce.length);
		
        // copy cipherTxt into finalBytes
        System.arraycopy(cipherTxt, 0, finalBytes, explicitNonce.length, cipherTxt.length);
        	
        //copy finalBytes back into data
        System.arraycopy(finalBytes, 0, data, ofs, finalBytes.length);
        
        if (debug != null && Debug.isOn(strings[2])) {
        	HexDumpEncoder hd = new HexDumpEncoder();
        	System.out.println(strings[12] + cipherTxt.length);
        	dump(hd, cipherTxt);
        }
        // Advanced only after the record has been sealed.
        sequence.increment();
        return finalBytes.length;
    }
        
    private int decryptGcm(byte[] data, int ofs, int len, byte contentType) throws BadPaddingException {
    	byte[] input, explicitNonce, cipherTxt, plainTxt, aad, iv;
    	
    	// Anything shorter than nonce plus tag cannot be a GCM record.
    	if (len < 8 + TAG_LENGTH) {
    	    throw new BadPaddingException(strings[21]);
    	}
    	
    	// take data into input array
    	input = new byte[len];
    	System.arraycopy(data, ofs, input, 0, len);
    	    	    	
    	// get explicit nonce from data (first 8 bytes)
        explicitNonce = new byte[8];
        // The first 8 bytes of the record are the sender's explicit nonce.
        System.arraycopy(input, 0, explicitNonce, 0, explicitNonce.length);

        iv = buildNonce(((IvParameterSpec) paramSpec).getIV(), explicitNonce);

        // get cipherTxt (the rest of that data - tag+actual encrypted data)
        cipherTxt = new byte[input.length-explicitNonce.length];
        // cipherTxt holds the encrypted data followed by the tag, which doFinal checks.
        System.arraycopy(input, explicitNonce.length, cipherTxt, 0, cipherTxt.length);        
        
        // the length of cipherTxt is 16 + plainTxt.length
        // AAD = sequence number [8 bytes] + content type [1 byte] + protocol version [2 bytes] + plainText.length [2 bytes]
        aad = buildAad(sequence.toByteArray(), contentType, cipherTxt.length - TAG_LENGTH);
        
        // allocate space for plainTxt
        plainTxt = new byte[cipherTxt.length-TAG_LENGTH];
        
        if (debug != null && Debug.isOn(strings[2])) {
        	HexDumpEncoder hd = new HexDumpEncoder();
        	System.out.println(strings[15]); 
        	System.out.println(strings[16]);
        	dump(hd, iv);
        	System.out.println(strings[17]);
        	dump(hd, aad);
        	System.out.println(strings[23] + cipherTxt.length);
        	dump(hd, cipherTxt);
        }
        	        
    	try {
			AlgorithmParameterSpec spec = new GCMParameterSpec(128, iv);
    		cipher.init(Cipher.DECRYPT_MODE, key, spec);
            if (debug != null && Debug.isOn(strings[11])) {
                System.out.println(strings[5] + cipher.getAlgorithm()
                        + strings[10] + cipher.getProvider());
            }
			cipher.updateAAD(aad, 0, aad.length);
			// A failed tag check throws BadPaddingException, passed through below, before data is
			// written or the sequence advances.
			cipher.doFinal(cipherTxt, 0, cipherTxt.length, plainTxt, 0);
		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(strings[18] + e.getMessage());
		}
    	
        if (debug != null && Debug.isOn(strings[2])) {
        	HexDumpEncoder hd = new HexDumpEncoder();
        	System.out.println(strings[14] + plainTxt.length);
        	dump(hd, plainTxt);
        }
        
        // Example: a 324-byte record returns 300; the plaintext is written from ofs.
        len=len-8-TAG_LENGTH;
		//copy plainTxt back into data
    	System.arraycopy(plainTxt, 0, data, ofs, plainTxt.length);
    	          
        // Advances only after successful authentication.
        sequence.increment();
        
        return len;
    }
    
   
    // boolean if cipher is GCM or not
    private boolean isGcm(Cipher cip) {
        // Compares the cipher's algorithm name, ignoring case, with entry 13 of the string table;
        // this is checked on every record.
        return cip.getAlgorithm().equalsIgnoreCase(strings[13]);
    }
    
    // return build AAD for GCM
    private byte[] buildAad(byte[] sequenceNumber, byte contentType, int length) {
        // 13 bytes: sequence number, content type, major and minor version, then the length
        // big-endian. Example: length 300 gives bytes 0x01 and 0x2C.
        byte[] additionalAuthData = new byte[13];
		// The sequence bytes must be at most 8 long to leave the content type at index 8.
		System.arraycopy(sequenceNumber, 0, additionalAuthData, 0, sequenceNumber.length);
		additionalAuthData[8] = contentType;
		additionalAuthData[9] = protocolVersion.major;
		additionalAuthData[10] = protocolVersion.minor;
		additionalAuthData[additionalAuthData.length - 2] = (byte) (length >> 8);
		additionalAuthData[additionalAuthData.length - 1] = (byte) length;
		return additionalAuthData;
    }
    
    // return nonce for IV for GCM
    private byte[] buildNonce(byte[] implicitNonce, byte[] explicitNonce) {
    	// The implicit part must be at most 4 bytes for it and the 8 explicit bytes to fit in 12.
    	byte[] iv = new byte[12]; 
    	int implicitNonceLength = implicitNonce.length;
    	System.arraycopy(implicitNonce, 0, iv, 0, implicitNonceLength);	
        System.arraycopy(explicitNonce, 0, iv, implicitNonceLength, 8);
        return iv;
    }
    
    // convenience method
    private static void dump(HexDumpEncoder hexDump, byte[] b) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // A null array prints table entry 29 instead of a dump.
        if (b == null) {
            System.out.println(strings[29]);
        } else {
	        try {
	            hexDump.encodeBuffer(b, bOut);
                System.out.println(bOut.toString(strings[20]));
                bOut.reset();
	        } catch (IOException e) {
	        }
        }
    }

    // convenience method dumps a subset of the buffer
    private static void dump(HexDumpEncoder hexDump, byte[] buf, int offset, int length) {
        // Copies the requested range so only those bytes are dumped.
        byte[] b = new byte[length];
        System.arraycopy(buf, offset, b, 0, length);
        dump(hexDump, b);
    }

    private static void dump(HexDumpEncoder hexDump, ByteBuffer buf) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // Checks the limit rather than remaining bytes; encoding starts at the buffer's position
        // and reads forward, so callers reset position afterwards.
        if (buf.limit() == 0) {
            System.out.println(strings[29]);
        } else {
            try {
                hexDump.encodeBuffer(buf, bOut);
                System.out.println(bOut.toString(strings[20]));
                bOut.reset();
            } catch (IOException e) {
            }
        }
    }

    private static char[] decodeChars( String s) {
        char c[] = s.toCharArray();
        // Inputs of fewer than two chars are XORed with 0x26; longer inputs are returned as their
        // chars unchanged.
        if( c.length < 2) {
            for( int i = 0; i< c.length; i++) {
                c[i]^=(char)0x26;
            }
        }
        return c;
    }

    private static String decodeString( char[] c) {
        for( int i=0; i<c.length; i++) {
            int key;
            // Each char is XORed with one of five keys chosen by its index modulo 5; for example
            // index 7 uses the key for case 2.
            switch(i%5){
                case 0:
                    key = 0x71;
                    break;
                case 1:
                    key = 0x1c;
                    break;
                case 2:
                    key = 0x4a;
                    break;
                case 3:
                    key = 0x07;
                    break;
                default:
                    key = 0x26;
            }
            c[i]^=(char)key;
        }
        // Interned so equal results share one String instance.
        return new String( c).intern();
    }

    /**
     * Fills the 34-entry table by a state machine: the first pass (phase -1, the default case)
     * writes index 0, each phase k then writes index k + 1, and phase 32 writes index 33 and
     * returns.
     */
    private static String[] strings() {
        String[] table = new String[34];
        String[] s = table;
        int index = 0;
        String v = "";
        int phase = -1;
        while( true) {
            // Every entry comes from running its source value through decodeChars and then
            // decodeString.
            String cs = decodeString(decodeChars(v));
            switch( phase) {
                case 0:
                    s[index] = cs;
                    s = table;
                    index = 2;
                    v = "";
                    phase = 1;
                    break;
                case 1:
                    s[index] = cs;
                    s = table;
                    index = 3;
                    v = "";
                    phase = 2;
                    break;
                case 2:
                    s[index] = cs;
                    s = table;
                    index = 4;
                    v = "";
                    phase = 3;
                    break;
                case 3:
                    s[index] = cs;
                    s = table;
                    index = 5;
                    v = "";
                    phase = 4;
                    break;
                case 4:
                    s[index] = cs;
                    s = table;
                    index = 6;
                    v = "";
                    phase = 5;
                    break;
                case 5:
                    s[index] = cs;
                    s = table;
                    index = 7;
                    v = "";
                    phase = 6;
                    break;
                case 6:
                    s[index] = cs;
                    s = table;
                    index = 8;
                    v = "";
                    phase = 7;
                    break;
                case 7:
                    s[index] = cs;
                    s = table;
                    index = 9;
                    v = "";
                    phase = 8;
                    break;
                case 8:
                    s[index] = cs;
                    s = table;
                    index = 10;
                    v = "";
                    phase = 9;
                    break;
                case 9:
                    s[index] = cs;
                    s = table;
                    index = 11;
                    v = "";
                    phase = 10;
                    break;
                case 10:
                    s[index] = cs;
                    s = table;
                    index = 12;
                    v = "";
                    phase = 11;
                    break;
                case 11:
                    s[index] = cs;
                    s = table;
                    index = 13;
                    v = "";
                    phase = 12;
                    break;
                case 12:
                    s[index] = cs;
                    s = table;
                    index = 14;
                    v = "";
                    phase = 13;
                    break;
                case 13:
                    s[index] = cs;
                    s = table;
                    index = 15;
                    v = "";
                    phase = 14;
                    break;
                case 14:
                    s[index] = cs;
                    s = table;
                    index = 16;
                    v = "";
                    phase = 15;
                    break;
                case 15:
                    s[index] = cs;
                    s = table;
                    index = 17;
                    v = "";
                    phase = 16;
                    break;
                case 16:
                    s[index] = cs;
                    s = table;
                    index = 18;
                    v = "";
                    phase = 17;
                    break;
                case 17:
                    s[index] = cs;
                    s = table;
                    index = 19;
                    v = "";
                    phase = 18;
                    break;
                case 18:
                    s[index] = cs;
                    s = table;
                    index = 20;
                    v = "";
                    phase = 19;
                    break;
                case 19:
                    s[index] = cs;
                    s = table;
                    index = 21;
                    v = "";
                    phase = 20;
                    break;
                case 20:
                    s[index] = cs;
                    s = table;
                    index = 22;
                    v = "";
                    phase = 21;
                    break;
                case 21:
                    s[index] = cs;
                    s = table;
                    index = 23;
                    v = "";
                    phase = 22;
                    break;
                case 22:
                    s[index] = cs;
                    s = table;
                    index = 24;
                    v = "";
                    phase = 23;
                    break;
                case 23:
                    s[index] = cs;
                    s = table;
                    index = 25;
                    v = "";
                    phase = 24;
                    break;
                case 24:
                    s[index] = cs;
                    s = table;
                    index = 26;
                    v = "";
                    phase = 25;
                    break;
                case 25:
                    s[index] = cs;
                    s = table;
                    index = 27;
                    v = "";
                    phase = 26;
                    break;
                case 26:
                    s[index] = cs;
                    s = table;
                    index = 28;
                    v = "";
                    phase = 27;
                    break;
                case 27:
                    s[index] = cs;
                    s = table;
                    index = 29;
                    v = "";
                    phase = 28;
                    break;
                case 28:
                    s[index] = cs;
                    s = table;
                    index = 30;
                    v = "";
                    phase = 29;
                    break;
                case 29:
                    s[index] = cs;
                    s = table;
                    index = 31;
                    v = "";
                    phase = 30;
                    break;
                case 30:
                    s[index] = cs;
                    s = table;
                    index = 32;
                    v = "";
                    phase = 31;
                    break;
                case 31:
                    s[index] = cs;
                    s = table;
                    index = 33;
                    v = "";
                    phase = 32;
                    break;
                case 32:
                    s[index] = cs;
                    // Phase 32 fills the last slot, so the table is complete when returned.
                    return table;
                default:
                    // Entry point with phase -1: stores index 0 and moves to phase 0 for index 1.
                    s[index] = cs;
                    s = table;
                    index = 1;
                    v = "";
                    phase = 0;
            }
        }
    }
}
