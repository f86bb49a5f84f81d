/*
 * Decrypts a stream with DES in CBC mode with PKCS5 padding, and copies files through NIO
 * channels. decryptDES builds the key from the given string and the fixed iv, wraps the output in
 * a CipherOutputStream and hands both streams to doCopy. doCopy reads until end of input, then
 * flushes and closes both streams. Closing the cipher stream writes the last decrypted block, so
 * the output is complete only after decryptDES returns. Setup errors are logged and rethrown
 * unchanged.
 */
package com.vellaza.activity.util.des;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES {
    
    /**
     * The same iv bytes are used for every decryption, so the data must have been encrypted with
     * this iv.
     */
    private static byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
    
    private static final String KEY = "<DES_KEY>";
    
    /**
     * 
     * des解密
     * 
     * @param inputStream
     * 
     * @param ouputStream
     * 
     * @param key
     * @throws IOException 读写失败或数据无法解密
     * @throws GeneralSecurityException 密钥或算法不可用
     */
    public static void decryptDES(InputStream inputStream, OutputStream ouputStream, String key)
        throws IOException, GeneralSecurityException {
        // IV（初始向量）是 CBC 模式下的初始化参数
        IvParameterSpec zeroIv = new IvParameterSpec(iv);
        // key.getBytes() uses the platform default charset, so the key string must yield the same
        // bytes as on the encrypting side.
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // 用密匙初始化Cipher对象,设置解密模式为 DECRYPT_MODE (即，解密)。把创建好的key和IV传给Cipher
            cipher.init(Cipher.DECRYPT_MODE, secretKey, zeroIv);
            CipherOutputStream cos = new CipherOutputStream(ouputStream, cipher);
            // doCopy closes both the input and the wrapped output stream, so the caller must not
            // use either afterwards.
            DES.doCopy(inputStream, cos);
        }
        catch (NoSuchAlgorithmException e) {
            Log.d("解密", "解密<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            e.printStackTrace();
            throw e;
        }
        catch (NoSuchPaddingException e) {
            Log.d("解密", "解密<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            e.printStackTrace();
            throw e;
        }
        catch (InvalidKeyException e) {
            Log.d("解密", "解密<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            e.printStackTrace();
            throw e;
        }
        catch (InvalidAlgorithmParameterException e) {
            Log.d("解密", "解密<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            e.printStackTrace();
            throw e;
        }
    }
    
    // 执行文件读写，从inputStream读到流文件，再从流文件写入到outputStream；失败时抛出IOException
    public static void doCopy(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 64-byte chunks until read returns -1; an empty input writes nothing but still
        // closes both streams.
        byte[] bytes = new byte[64];
        
        int numBytes;
        try {
            while ((numBytes = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, numBytes);
            }
        }
        catch (Throwable e) {
            Log.d("解密", "解密~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            e.printStackTrace();
            // Rethrowing the caught Throwable compiles because Java narrows it to what the try
            // body can throw: IOException or unchecked exceptions.
            throw e;
        }
        finally {
            try {
                // Output is flushed and closed before input. An IOException here replaces any
                // exception from the copy loop, and if closing the output fails, the input is left
                // open.
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
            catch (IOException e) {
                Log.d("解密", "解密==================================");
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    @SuppressWarnings ("resource")
    public void fileChannelCopy(File source, File dest) throws IOException {
        FileInputStream sourceStream = null;
        FileOutputStream destinationStream = null;
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        
        try {
            sourceStream = new FileInputStream(source);
            destinationStream = new FileOutputStream(dest);
            sourceChannel = sourceStream.getChannel();
            destinationChannel = destinationStream.getChannel();
            // A single transferTo call starts at position 0 and spans the whole source size;
            // FileOutputStream has already created or truncated the destination file.
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // Errors while closing are printed and not rethrown, so the caller sees only the
            // copy's own IOException, if any.
            try {
                if (sourceStream != null) {
                    sourceStream.close();
                }
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
                
                if (destinationStream != null) {
                    destinationStream.close();
                }
                if (destinationChannel != null) {
                    destinationChannel.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            
        }
    }
}
