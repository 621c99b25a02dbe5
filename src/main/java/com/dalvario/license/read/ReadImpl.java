/*
 * Loads a license file of DES-encrypted key/value pairs into a static map, then checks it against
 * an MD5 checksum and this machine's MAC addresses. Every public method runs under one shared
 * lock. validate calls initMAP first, which reloads the file when the map is empty or older than
 * ten minutes and rescans MACs at most hourly. get and isExpired both validate before reading the
 * map, and any failed check sets readTime to zero so the next call reloads the file.
 */
package com.dalvario.license.read;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ReadImpl implements LicenseRead{
	/**
	 * Static, so every instance shares one cache; initMAP is entered while validate already holds
	 * it, which works because Java monitors are reentrant.
	 */
	private static final Object lock = new Object();
	private static Map<String, String> map = null;
	private static List<String> macList = new ArrayList<>();
	private static long readTime = 0;
	private static long readMacTime = 0;
	private void initMAP() throws Exception{
		synchronized (lock) {
			if(map == null||map.keySet() == null
					||map.keySet().size() == 0
					||(System.currentTimeMillis() - readTime) > 10*60*1000){
				readTime = System.currentTimeMillis();
				map = new HashMap<String, String>();
				SecretKey secretKey = createSecretKey("!@#$%^&*()");
				InputStream in = new FileInputStream(this.getClass().getResource("/license.dat").getFile());
				// two-byte length header, followed by the payload stored in reverse byte order
				int length = ((in.read() << 8)&0xff00) | (in.read() & 0xff);
				byte[] b = new byte[length];
				byte[] bb = new byte[length];
				in.read(b);
				// For length 3, b[2] goes to bb[0] and b[0] to bb[2], restoring the original
				// order.
				for(int i = b.length-1;i>=0;i--){
					bb[(b.length-1)-i] = b[i];
				}
				ByteArrayInputStream bin = new ByteArrayInputStream(bb);
				DataInputStream dateIn = new DataInputStream(bin);
				int ll;
				
				// each entry: one-byte length + encrypted key, one-byte length + encrypted value
				while (dateIn.available() > 0) {
					// Each field length is one unsigned byte, so one encrypted key or value holds
					// at most 255 bytes.
					ll = (dateIn.read() & 0xff);
					byte[] lb = new byte[ll];
					dateIn.read(lb);

					ll = (dateIn.read() & 0xff);
					byte[] llb = new byte[ll];
					dateIn.read(llb);
					// A repeated key overwrites the earlier value.
					map.put(decryptByDES(secretKey, lb), decryptByDES(secretKey, llb));
				}
			}
			// macList is appended to without clearing, so addresses from earlier scans stay in it.
			if(readMacTime == 0||(System.currentTimeMillis()-readMacTime)>60*60*1000){
				readMacTime = System.currentTimeMillis();
				try {
					for (Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces(); allNetInterfaces.hasMoreElements();) {
						NetworkInterface netInterface = (NetworkInterface) allNetInterfaces.nextElement();

						InetAddress ip = null;
						for (Enumeration<InetAddress> e = netInterface.getInetAddresses(); e.hasMoreElements();) {
							ip = e.nextElement();
							// Only interfaces reached through an IPv4 address are used, and one is
							// added again for each IPv4 address it has.
							if ((ip != null) && ((ip instanceof Inet4Address))) {
								NetworkInterface net = NetworkInterface.getByInetAddress(ip);
								if (net != null) {
									byte[] address = net.getHardwareAddress();
									// Loopback and similar interfaces give null or a non-six-byte
									// address and are skipped.
									if ((address == null) || (address.length != 6)) {
										continue;
									}
									// Produces six lowercase two-digit hex groups joined by
									// hyphens, such as 00-1a-2b-3c-4d-5e.
									String mac = byteToString(address[0]) + "-" + byteToString(address[1]) + "-"
											+ byteToString(address[2]) + "-" + byteToString(address[3]) + "-"
											+ byteToString(address[4]) + "-" + byteToString(address[5]);
									macList.add(mac);
								}
							}
						}
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean validate() throws Exception {
		synchronized (lock) {
			initMAP();
			// "encodekey" lists other keys separated by commas. Their values are appended in that
			// order to a fixed prefix and MD5-hashed, and the hash must equal the "encode" entry.
			// Missing keys add an empty string, and empty tokens are skipped.
			String keye = "encodekey";
			String valuee = map.get(keye);
			if(valuee == null){
				valuee = "";
			}
			String encode = "!@#$%^&*()";
			String[] eKeyArr  = valuee.split(",");
			if(eKeyArr!=null&&eKeyArr.length>0){
				for(int i = 0;i<eKeyArr.length;i++){
					String ekey = eKeyArr[i];
					if(ekey != null&&!"".equals(ekey)){
						String evalue = map.get(ekey)==null?"":map.get(ekey);
						encode = encode + evalue;
					}
				}
			}
			String sKey = encrypt(encode);
			if(!sKey.equals(map.get("encode"))){
				readTime = 0;
				return false;
			}
			
			String valuemacflag = map.get("macflag");
			// A macflag of "0" skips the MAC check once the checksum has passed.
			if(valuemacflag != null&&"0".equals(valuemacflag)){
				return true ;
			}
			String valuemac = map.get("mac");
			if(valuemac == null || "".equals(valuemac)){
				readTime = 0;
				return false;
			}
			
			for (String mc : macList) {
				// This is a case-insensitive substring test, so "mac" may hold several addresses,
				// and any one local match passes.
				if (valuemac.toLowerCase().contains(mc.toLowerCase())) {
					return true;
				}
			}
			readTime = 0;
			return false;
		}
	}
	@Override
	public String get(String key) throws Exception {
		synchronized (lock) {
			boolean validate = this.validate();
			if(!validate){
				// A failed validation returns null, just as an absent key does.
				return null;
			}
			return map.get(key);
		}
	}
	@Override
	public boolean isExpired() throws Exception {
		synchronized (lock) {
			try{
				boolean vali = this.validate();
				if(!vali){
					readTime = 0;
					return true;
				}
				// get validates a second time before reading.
				String time = this.get("endtime");
				if(time==null||"".equals(time)){
					return true;
				}
				// endtime holds fourteen digits, from year through seconds, and a parse failure
				// falls into the catch below.
				Date endtime = new SimpleDateFormat("yyyyMMddHHmmss").parse(time);
				if(endtime!=null&&endtime.before(new Date())){
					readTime = 0;
					return true;
				}
				return false;	
			}catch(Exception e){
				e.printStackTrace();
			}			
			// Reached only after an exception, so errors count as expired.
			return true;
		}
	}
	/**
	 * Masks the byte to 0–255 and pads it to two lowercase hex digits, so -1 gives "ff" and 5
	 * gives "05".
	 */
	private String byteToString(byte b){
		StringBuffer sb = new StringBuffer();
		int v = b & 0xFF;
		String hv = Integer.toHexString(v);
		if (hv.length() < 2) {
			sb.append(0);
		}
		sb.append(hv);
		return sb.toString();
		
	}
	/**
	 * Returns the MD5 digest of the default-charset bytes as 32 uppercase hex characters, high
	 * nibble first.
	 */
	private String encrypt(String strSrc) throws Exception{
        char hexDigits[]={//用来将字节转换成 16 进制表示的字符
         '0','1','2','3','4','5','6','7','8','9',
         'A','B','C','D','E','F'};
        MessageDigest mdTemp=MessageDigest.getInstance("MD5");
        mdTemp.update(strSrc.getBytes());
        byte[] bMd=mdTemp.digest();
        int iLen=bMd.length;
        char cTmp[]=new char[iLen*2];
        int k=0;
        for(int i=0;i<iLen;i++){
               byte byte0=bMd[i];
               // >>> sign-extends the byte to int first, so &0xf keeps only the high nibble; byte
               // 0xAB gives 'A' then 'B'.
               cTmp[k++]=hexDigits[byte0>>>4&0xf];
               cTmp[k++]=hexDigits[byte0&0xf];
        } 
        return new String(cTmp);
	}
   /**
    * The argument is key material, not an algorithm name. DESKeySpec uses its first eight bytes,
    * and null is returned only when DES is unavailable.
    */
   private  SecretKey createSecretKey( String algorithm) throws Exception{
	   SecretKey deskey = null;
        try{
             DESKeySpec dks=new DESKeySpec(algorithm.getBytes());
             SecretKeyFactory keyFactory=SecretKeyFactory.getInstance("DES");
             deskey=keyFactory.generateSecret(dks);
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
		return deskey;	  
   }
   /**
    * Encrypts the default-charset bytes of info with the provider's default DES mode and padding,
    * and returns null if any step throws.
    */
   private byte[] encryptToDES(SecretKey key,String info){
        String Algorithm="DES";  
        SecureRandom sr=null;
        byte[] cipherByte = null;
        try{
            Cipher c1=Cipher.getInstance(Algorithm);
            c1.init(Cipher.ENCRYPT_MODE,key,sr);
            cipherByte=c1.doFinal(info.getBytes());
        }catch(Exception e){
            e.printStackTrace();
        }
        return cipherByte;
   }
   private String decryptByDES(SecretKey key,byte[] sInfo) {
       String Algorithm="DES";  
       SecureRandom sr=null;
       byte[] cipherByte = null;
        try{
            Cipher c1=Cipher.getInstance(Algorithm);
            c1.init(Cipher.DECRYPT_MODE,key,sr);
            cipherByte=c1.doFinal(sInfo);
        }catch(Exception e){
            e.printStackTrace();
        }
        // If decryption failed, cipherByte is null and this line throws, so initMAP stops with an
        // exception.
        return new String(cipherByte);
    }

/**
 * Loads the file only when the map was never created and ignores load errors. It returns a copy,
 * so changes by the caller never reach the cache.
 */
@Override
public Map<String, String> getInfo() {
	if(map == null){
		try {
			this.initMAP();
		} catch (Exception e) {
			
		}
	}
	Map<String, String> mapTmp = new HashMap<String, String>();
	if(map!=null){
		mapTmp.putAll(map);
	}
	return mapTmp;
}

/**
 * Prints the "user" entry and the expiry status, using license.dat from the classpath.
 */
public static void main(String[] args) throws Exception {
	ReadImpl r = new ReadImpl();
	System.out.println(r.get("user"));
	System.out.println(r.isExpired());
}

}
