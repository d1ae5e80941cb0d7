package com.miravo.osgd.audit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpLogger extends BaseLogger {

  /**
   * These defaults apply unless tlogger.properties sets the url, secret or sslcontext keys.
   */
  protected String logUrl = "https://localhost/rensaza/tlogger";
  protected String logSecret = "1234";  
  protected String logSSLContext = "TLSv1.2";
  protected static TrustManager[] trustAllCerts = 
        new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }
    };
 
 protected static HostnameVerifier allHostsValid = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {return true;}};

 /**
  * logSSLContext names the protocol. Null key and trust managers make init use the installed
  * defaults.
  */
 protected SSLContext getSSLContext() throws  KeyManagementException, NoSuchAlgorithmException {
      final SSLContext sslContext = SSLContext.getInstance(logSSLContext);
      sslContext.init(null, null,  new SecureRandom());
      return sslContext;     
 }
  protected void sendLogMsg(String msg) throws MalformedURLException, IOException, 
  NoSuchAlgorithmException, KeyManagementException {
    // The body is one form field, so the message "a b" is sent as "logmsg=a+b".
    String data =  URLEncoder.encode("logmsg", "UTF-8") + "=" + URLEncoder.encode(msg, "UTF-8");
    // The connection is cast to HttpsURLConnection, so a non-https URL throws ClassCastException.
    // The secret travels in the Secretvlx header.
    HttpsURLConnection conn = (HttpsURLConnection) new URL(logUrl).openConnection();
    conn.setSSLSocketFactory(getSSLContext().getSocketFactory());
    
    conn.setRequestProperty("Secretvlx", logSecret);
    conn.setDoOutput(true);
    // The writer uses the platform charset, which does not matter because the data is URL-encoded
    // ASCII.
    try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
      wr.write(data);
      wr.flush();
    
      // Reading the response completes the request. An HTTP error status throws IOException here,
      // and the connection is then dropped.
      InputStream response = conn.getInputStream();
      response.close();
    } catch (IOException e) {
      conn.disconnect();
      throw e;
    }
  }

  public HttpLogger() {
    super("HttpLogger");
    
    try {
      
      println("load properties");
      Properties properties = new Properties();    
      // A missing resource makes load throw, and the defaults above are kept.
      try (InputStream in = HttpLogger.class.getClassLoader().getResourceAsStream("tlogger.properties")) {
        properties.load(in);
      }

      println("loaded properties");
      // the secret is left out of the log
      Properties loggedProperties = (Properties) properties.clone();
      loggedProperties.remove("secret");
      println(loggedProperties.toString());
      // Absent keys keep their defaults.
      if(properties.getProperty("url") != null) {
        this.logUrl = properties.getProperty("url");      
      }
      if(properties.getProperty("secret") != null) {
        this.logSecret = properties.getProperty("secret");      
      }
      if(properties.getProperty("sslcontext") != null) {
        this.logSSLContext = properties.getProperty("sslcontext");      
      }
    
    } catch(Exception e) {
      // Any failure is only logged, and the constructor still completes.
      println("load properties failed");
      println(e);
    }
    println("HttpLogger is up");
  }
  /**
   * MD5 hex digest of the secret, so it can be shown without revealing it.
   */
  private String getMD5logSecret() {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] bytes = md.digest(this.logSecret.getBytes("UTF-8"));
      StringBuffer hexString = new StringBuffer();
      for(int i = 0; i < bytes.length; i++) {
        // OR-ing with 0x100 forces three hex digits and the substring keeps the last two, so 0x0A
        // gives "10a" and then "0a".
        hexString.append(Integer.toHexString((bytes[i] & 0xFF ) | 0x100 ).substring(1, 3));
      }      
      return hexString.toString();
    } catch(NoSuchAlgorithmException | UnsupportedEncodingException nsae) {
      // An empty string means the digest could not be computed.
      return "";
    }
  }
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "HttpLogger [loggerName=" + loggerName + ", logDirectory=" + logDirectory + ", logFile=" + logFile + ", logUrl="
    + logUrl + ", logSecret=" + getMD5logSecret() + ", logSSLContext=" + logSSLContext + "]";
  }
    
}
