package unnamed;

import com.ebuddy.messenger.AppMIDlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public final class ServerSession
  implements Runnable
{
  private static String cache;
  private static ServerConfig serverConfig;
  private static String httpUrl;
  private static String socketUrl;
  private final String device;
  private final String operator;
  private final HashtableQueue requestQueue;
  private final HashtableQueue pendingRequests;
  private int mode;
  private volatile boolean stopped = false;
  private volatile boolean finished;
  private volatile boolean connected = false;
  private volatile boolean loggedIn = false;
  private com.ebuddy.messenger.SessionListener listener;
  private String cookie;
  private String serverTime;
  private int pollTimeout;
  private String host;
  private String port;
  private String update;
  private int retryCount = 0;
  private static String user;
  private static String password;
  private static String network;
  private static String hash;
  private boolean backlogged;
  private boolean suspended;
  private long lastActivity = -1L;
  private Connection socket;
  private HttpConnection httpConnection;
  private ResponseReader socketReader;
  private OutputStream socketOut;
  private ResponseReader httpReader;
  private Random random;
  private TypingNotifier typingNotifier;
  private com.ebuddy.messenger.AppModel appModel;
  private UploadProgress uploadProgress;
  private volatile boolean uploadCancelled;
  private Hashtable params = new Hashtable();

  public ServerSession(int i, com.ebuddy.messenger.SessionListener sessionListener) {
    mode = i;
    listener = sessionListener;
    appModel = com.ebuddy.messenger.AppModel.getInstance();
    requestQueue = new HashtableQueue();
    pendingRequests = new HashtableQueue();

    com.ebuddy.messenger.Resources resources = com.ebuddy.messenger.Resources.getInstance();
    device = resources.getProperty("device");
    operator = resources.getProperty("operator");
    random = new Random();
    serverTime = "";

    new Thread(this).start();
  }

  private boolean postHttp(Hashtable request, String url)
  {
    if ((request != null) && (!((String)request.get("e_action")).equals("poll")))
    {
      pollTimeout = 2000;
    }
    Hashtable headers = new Hashtable();
    listener.onRequestSending();

    if ((serverTime != null) && (!serverTime.equals("")))
    {
      request.put("e_time", serverTime);
    }

    String cookieName = null;
    String cookieValue = null;
    if (cookie != null)
    {
      int separator = cookie.indexOf("=");
      if (separator != -1) {
        cookieName = cookie.substring(0, separator);
        cookieValue = cookie.substring(separator + 1);
        request.put(cookieName.toLowerCase(), cookieValue);
      }

    }

    StringBuffer body = new StringBuffer();
    boolean first = true;
    int sendingFile = 0;
    Enumeration names = request.keys();
    while (names.hasMoreElements())
    {
      if (!first)
      {
        body.append('&');
      }
      else {
        first = false;
      }
      String name = (String)names.nextElement();
      String value = urlEncode((String)request.get(name));
      if (value.equals("send_file"))
      {
        sendingFile = 1;
      }
      body.append(new StringBuffer().append(name).append('=').append(value).toString());
    }
    byte[] bytes = body.toString().getBytes();
    ThreadActivityTracker tracker = ThreadActivityTracker.getInstance();
    Thread thread = Thread.currentThread();
    OutputStream out = null;
    try
    {
      tracker.watch(thread, null);
      long cacheBuster = random.nextLong();
      String cookieParam = cookie == null ? "" : new StringBuffer().append(";").append(cookieName.toLowerCase()).append("=").append(cookieValue).toString();

      httpConnection = ((HttpConnection)FakeConnector.open(new StringBuffer().append(url).append(cookieParam).append("?cnt=").append(cacheBuster).toString(), 3, true));

      httpConnection.setRequestMethod("POST");
      httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

      httpConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));

      httpConnection.setRequestProperty("Cache-Control", "no-cache");

      tracker.touch(thread);

      out = httpConnection.openOutputStream();

      tracker.touch(thread);

      UploadProgress progress;
      synchronized (this)
      {
        progress = uploadProgress;
      }

      if ((sendingFile != 0) && (progress != null)) {
        writeChunked(bytes, out, false);
      } else {
        out.write(bytes);
      }

      tracker.touch(thread);

      httpReader = new ResponseReader(httpConnection.openInputStream(), this, httpConnection);

      if ((!((String)request.get("e_action")).equals("retrieve_file")) && (!((String)request.get("e_action")).equals("get_contacts")))
      {
        httpReader.read(false);
      }

      tracker.touch(thread);

      String key;
      int index = 0;
      while ((key = httpConnection.getHeaderFieldKey(index)) != null)
      {
    	  key = key.toLowerCase();
    	  headers.put(key, httpConnection.getHeaderField(index++));
      }

      if (headers.get("e_result") != null)
      {
        pendingRequests.addLast(request);
        handleResponse(headers);
        return true;
      }
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
    catch (SecurityException e)
    {
      return false;
    }
    finally
    {
      tracker.release(thread);
      httpReader = null;

      if (out != null)
      {
        try {
          out.close();
        } catch (IOException e) {
        }
      }
      if (httpConnection != null)
      {
        try {
          httpConnection.close();
        }
        catch (IOException e) {
        }
        httpConnection = null;
      }
    }
  }

  private boolean sendSocket(Hashtable request)
  {
    listener.onRequestSending();
    int readIdle;
    if (socketReader == null)
    {
      readIdle = 1;
    }
    else
    {
      readIdle = System.currentTimeMillis() - socketReader.getLastReadTime() > 10000L ? 1 : 0;
    }

    if ((getLastActivity() == -1L) && (readIdle != 0) && (!request.get("e_action").equals("ea_login")) && (!request.get("e_action").equals("get_contacts")) && (!request.get("e_action").equals("ea_get_profile")) && (!request.get("e_action").equals("logout")) && (!request.get("e_action").equals("check")) && (!request.get("e_action").equals("ea_availability")) && (!request.get("e_action").equals("send_file")) && (!request.get("e_action").equals("ea_create")))
    {
      setLastActivity(System.currentTimeMillis());
    }

    if (!connected) {
      return false;
    }
    pendingRequests.addLast(request);
    try
    {
      if ((serverTime != null) && (!serverTime.equals("")))
      {
        request.put("e_time", serverTime);
      }
      if (cookie != null)
      {
        request.put("Cookie", cookie);
      }

      UploadProgress progress;
      synchronized (this)
      {
        progress = uploadProgress;
      }

      Enumeration keys = request.keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        String value = (String)request.get(key);
        if ((progress != null) && (key.equals("e_data")))
        {
          String pair = new StringBuffer().append(key).append("=").append(urlEncode(value)).toString();

          writeChunked(pair.getBytes(), socketOut, true);
        } else {
          socketOut.write(new StringBuffer().append(key).append("=").append(urlEncode(value)).append(";").toString().getBytes());
        }
      }

      socketOut.write("\n".getBytes());
      socketOut.flush();
    } catch (IOException e) {
      pendingRequests.removeLast();
      return false;
    }
    return true;
  }

  private void writeChunked(byte[] data, OutputStream out, boolean socketMode)
    throws IOException
  {
    int chunks = 10;
    int chunkSize = data.length / chunks;
    for (int chunk = 0; chunk < chunks; chunk++)
    {
      int chunkLength = chunk == chunks - 1 ? data.length - chunkSize * (chunks - 1) : chunkSize;
      if ((uploadCancelled) && (socketMode) && (chunk > 0))
      {
        uploadProgress.onCancelled();
        break;
      }
      out.write(data, chunk * chunkSize, chunkLength);
      uploadProgress.setProgress(100 / chunks * (chunk + 1));

      if (mode == 1) {
        ThreadActivityTracker tracker = ThreadActivityTracker.getInstance();
        tracker.watch(Thread.currentThread(), httpConnection);
      }
    }
    if (socketMode)
    {
      out.write(";".getBytes());
    }

    if ((!uploadCancelled) || (!socketMode)) {
      uploadProgress.onCompleted();
    }
    uploadCancelled = false;
    uploadProgress = null;
  }

  public final synchronized void markDisconnected()
  {
    connected = false;
  }

  private void openSocket(String url) {
    close();
    setLastActivity(-1L);
    try {
      socket = FakeConnector.open(url);
      socketReader = new ResponseReader(((StreamConnection)socket).openInputStream(), this, null);

      socketReader.read(true);
      socketOut = ((StreamConnection)socket).openOutputStream();
    } catch (IOException e) {
      connected = false;
      return;
    }
    catch (SecurityException e)
    {
      connected = false;
      return;
    }
    connected = true;
  }

  public final void handleResponse(Hashtable response)
  {
    Hashtable request = (Hashtable)pendingRequests.removeFirst();

    if ((response.get("e_result").equals("OK")) || (request.get("e_action").equals("recover")))
    {
      setLastActivity(-1L);
    }

    String value;
    if ((request.get("e_action").equals("ea_login")) || (request.get("e_action").equals("ea_create")))
    {
      com.ebuddy.messenger.Settings settings = appModel.getSettings();
      if (settings.getPhoneUuid() == null)
      {
        value = (String)response.get("e_phone_uuid");
        if (value != null)
        {
          settings.setPhoneUuid(value);
          settings.saveSettings();
        }
      }
      appModel.setLoginPending(false);
      if (response.get("e_result").equals("OK"))
      {
        loggedIn = true;
        synchronized (this) {
          hash = ((String)response.get("e_hash"));
        }
      }
      if (((String)request.get("e_network")).equals("MASTER"))
      {
        if (response.get("e_result").equals("OK"))
        {
          if (response.containsKey("e_hash"))
          {
            listener.onLoginHash((String)response.get("e_hash"));
          }

          appModel.getBannerManager().setAdsEnabled(!"true".equals((String)response.get("e_paid")));
        }
        else
        {
          setLastActivity(-1L);
          boolean retried = false;
          String error = (String)response.get("e_error");
          StringBuffer retryPassword;
          char c;
          if (request.get("e_action").equals("ea_login"))
          {
            com.ebuddy.messenger.MasterAccount masterAccount = appModel.getMasterAccount();
            retryPassword = new StringBuffer(masterAccount.getPassword());
            // Retry once with a lower-case first letter in the password
            if ((retryPassword.length() > 0) && (Character.isUpperCase(c = retryPassword.charAt(0))))
            {
              retryPassword.setCharAt(0, Character.toLowerCase(c));
              masterAccount.setPassword(retryPassword.toString());
              sendLogin(masterAccount);
              appModel.getSettings().saveSettings();
              retried = true;
            }
            masterAccount.setLoginRetried(retried);
          }
          else if (request.get("e_action").equals("ea_create"))
          {
            listener.onCreateResult(new StringBuffer().append("KO_").append(error).toString());
          }

          if (!retried)
          {
            listener.onLoginFailed();
            listener.showError(error, true);
          }
        }
      }
      else
      {
        com.ebuddy.messenger.Network networkType = com.ebuddy.messenger.Network.fromName((String)request.get("e_network"));
        Account account = appModel.findAccount((String)request.get("e_user"), networkType);
        if (!response.get("e_result").equals("OK"))
          listener.onAccountLoginResult(account, false);
      }
    }
    else if (request.get("e_action").equals("check"))
    {
      synchronized (requestQueue)
      {
        host = ((String)response.get("e_server"));
        port = ((String)response.get("e_port"));
        requestQueue.notifyAll();
      }
      if (response.get("e_result").equals("OK"))
      {
        value = (String)response.get("e_status");
        String error = (String)response.get("e_error");
        synchronized (this) {
          update = ((String)response.get("e_update"));
        }
        if (value.equals("1")) {
          if (error != null)
          {
            listener.showError(error, false);
          }
        }
        else if (value.equals("2"))
          listener.showError(error, true);
      }
    }
    else if (request.get("e_action").equals("recover"))
    {
      if (!response.get("e_result").equals("OK"))
        listener.onRecoverFailed();
    }
    else {
      if (request.get("e_action").equals("poll"))
      {
        if (!response.get("e_result").equals("OK"))
        {
          value = (String)response.get("e_error");
          listener.showError(value, true);
        }
      }
      else if (request.get("e_action").equals("ea_availability"))
      {
        if ((response.get("e_result").equals("OK")) && (response.get("e_available").equals("yes")))
        {
          listener.onAvailabilityResult(null);
        }
        else
        {
          value = (String)response.get("e_error");
          if (value == null)
          {
            value = "-";
          }
          listener.onAvailabilityResult(value);
          setLastActivity(-1L);
        }
      }
      else if (request.get("e_action").equals("proxy"))
      {
        if (response.get("e_result").equals("OK"))
        {
          int length = Integer.parseInt((String)response.get("e_length"));
          String url = (String)request.get("e_url");
          Hashtable info = new Hashtable();
          info.put("url", url);
          info.put("command", "proxy");
          socketReader.expectData(length, info);
        }
        else
        {
          setLastActivity(-1L);
        }
      }
      else if (request.get("e_action").equals("retrieve_file"))
      {
        if (response.get("e_result").equals("OK")) {
          String url = (String)request.get("e_url");
          Hashtable info = new Hashtable();
          info.put("url", url);
          info.put("command", "retrieve_file");
          int length;
          if (mode == 1)
          {
            length = Integer.parseInt((String)response.get("content-length"));
            httpReader.expectData(length, info);
            httpReader.read(false);
          }
          else
          {
            length = Integer.parseInt((String)response.get("e_length"));
            socketReader.expectData(length, info);
          }
        }
        else
        {
          setLastActivity(-1L);
          com.ebuddy.messenger.Resources resources = com.ebuddy.messenger.Resources.getInstance();
          String message = new StringBuffer().append(resources.getText("%TXT_REC_FAILED%")).append(": ").append((String)response.get("e_error")).toString();

          listener.showError(message, false);
          Hashtable info = new Hashtable();
          info.put("url", (String)request.get("e_url"));
          listener.onRetrieveFileFailed(info);
        }
      }
      else if (request.get("e_action").equals("get_contacts"))
      {
        if (response.get("e_result").equals("OK"))
        {
          Hashtable info = new Hashtable();
          info.put("command", "get_contacts");
          int length = 0;
          String lengthText;
          if (mode == 1)
          {
            lengthText = (String)response.get("content-length");
            length = (lengthText != null) && (!"".equals(lengthText)) ? Integer.parseInt(lengthText) : 0;
            httpReader.expectData(length, info);
            httpReader.read(false);
          }
          else
          {
            lengthText = (String)response.get("e_length");
            length = (lengthText != null) && (!"".equals(lengthText)) ? Integer.parseInt(lengthText) : 0;
            socketReader.expectData(length, info);
          }

        }
        else
        {
          setLastActivity(-1L);
        }
      } else {
        if (request.get("e_action").equals("get_banner"))
        {
          if (response.get("e_result").equals("OK"))
          {
            String timeout = (String)response.get("e_timeout");
            String bannerId = (String)response.get("e_banner_id");

            appModel.getBannerManager().setTimeout(Integer.parseInt(timeout));

            appModel.getBannerManager().setBannerId(bannerId);
          }
          else
          {
            appModel.getBannerManager().setBannerId(null);
            setLastActivity(-1L);
          }
        }
        else
        {
          com.ebuddy.messenger.Resources resources;
          if (request.get("e_action").equals("send_file"))
          {
            if (!response.get("e_result").equals("OK"))
            {
              setLastActivity(-1L);
              String message;
              resources = com.ebuddy.messenger.Resources.getInstance();
              value = (String)response.get("e_error");
              if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(value))
              {
                message = new StringBuffer().append(resources.getText("%TXT_SEND_FAILED%")).append(": ").append(value).toString();

                listener.onSendFileFailed(message);
              }
              else
              {
                listener.onSendFileSizeMismatch();
              }
            }
            else {
              listener.onSendFileSucceeded();
            }
          } else if (request.get("e_action").equals("add_contact"))
          {
            if (!response.get("e_result").equals("OK"))
            {
              setLastActivity(-1L);
              value = (String)response.get("e_error");
              listener.onAddContactFailed(value);
            }

          }
          else if (request.get("e_action").equals("request_survey"))
          {
            if (response.get("e_result").equals("OK"))
            {
              boolean enabled = "true".equals((String)response.get("e_enabled"));
              if (enabled)
              {
                value = (String)response.get("e_url");
                String name = (String)response.get("e_name");
                appModel.showSurvey(value, name);
              }
            }
            else {
              setLastActivity(-1L);
            }
          } else if (request.get("e_action").equals("request_dyk"))
          {
            if (response.get("e_result").equals("OK"))
            {
              value = (String)response.get("e_dyk");
              listener.onDidYouKnow(value);
            }
            else
            {
              setLastActivity(-1L);
            }
          }
          else if (request.get("e_action").equals("network_support"))
          {
            if (response.get("e_result").equals("OK"))
            {
              value = (String)response.get("e_networks");
              listener.onNetworkSupport(value);
            }
            else
            {
              listener.onNetworkSupport(null);
              setLastActivity(-1L);
            }
          }
        }
      }
    }
    value = (String)response.get("set-cookie");
    if (value != null)
    {
      int end = value.indexOf(59);
      if (end >= 0)
      {
        value = value.substring(0, end);
      }
      synchronized (this) {
        cookie = value;
      }
    }
    synchronized (this)
    {
      String time = (String)response.get("e_time");
      if ((time != null) && (serverTime.equals("")))
      {
        serverTime = time;
      }
    }
  }

  public final void deliverBinary(byte[] data, Hashtable info)
  {
    listener.onBinaryData(data, info);
  }

  public final void run()
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "check");
    request.put("e_version", "J2ME2");
    request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));

    request.put("e_device", device);
    request.put("e_operator", operator);

    if ((appModel.getMasterAccount() != null) && (!appModel.isFirstRun()))
    {
      request.put("e_user", appModel.getMasterAccount().getUser());
    }

    request.put("e_network", "MSN");
    boolean ok;
    if (mode == 1)
    {
      try
      {
        if (false) {
          throw (ServerException) null;
        }
        ok = postHttp(request, httpUrl);
      }
      catch (ServerException e)
      {
        ok = false;
      }
    }
    else
    {
      openSocket(socketUrl);

      if (ok = sendSocket(request))
      {
        long start = System.currentTimeMillis();
        long waited = 0L;
        synchronized (requestQueue)
        {
          while ((!stopped) && (host == null) && (waited < 19500L))
          {
            try
            {
              requestQueue.wait(20000L - waited);
            }
            catch (InterruptedException e) {
            }
            waited = System.currentTimeMillis() - start;
          }
          if (host == null) ok = false; 
        }
      }
      close();
    }
    finish(ok);
  }

  public final void retry()
  {
    setRetryCount(getRetryCount() + 1);
    pollTimeout = 2000;
    finish(true);
  }

  private void finish(boolean checked)
  {
    boolean socketFailed = false;
    boolean httpFailed = false;
    if (checked)
    {
      String socketAddress = null;
      String dispatchUrl = null;
      synchronized (requestQueue)
      {
        socketAddress = new StringBuffer().append("socket://").append(host).append(":").append(port).toString();

        dispatchUrl = new StringBuffer().append("http://").append(host).append("/dispatch").toString();
      }

      if ((mode == 2) && (!stopped))
      {
        openSocket(socketAddress);
      }
      try {
        if (false) {
          throw (ServerException) null;
        }
        pollLoop(dispatchUrl, socketAddress);
      }
      catch (ServerException e)
      {
        return;
      }
    }
    else
    {
      if (mode == 2)
      {
        socketFailed = true;
      }
      else if (mode == 1)
      {
        httpFailed = true;
      }

    }

    close();
    finished = true;
    if ((socketFailed) && (!stopped))
      listener.onSocketConnectFailed();
    else if ((httpFailed) && (!stopped))
      listener.onHttpConnectFailed();
    stopped = true;
  }

  private void pollLoop(String paramString1, String paramString2)
  {
    boolean bool = false;

    long l = System.currentTimeMillis();

    while ((!stopped) || (!requestQueue.isEmpty()))
    {
      Hashtable localHashtable = null;

      if (bool)
      {
        Hashtable pollRequest = new Hashtable();
        pollRequest.put("e_action", "poll");
        pollRequest.put("e_format", "EMF");
        pollRequest.put("e_timeout", "5000");
        pollRequest.put("e_time", (serverTime != null) && (!serverTime.equals("")) ? serverTime : "0");

        enqueue(pollRequest);
        bool = false;
      }

      long l1 = System.currentTimeMillis();
      if ((l1 - l >= 60000L) && (requestQueue.isEmpty()))
      {
        sendPing();
        l = l1;
      }

      long l2;
      int i;
      if (mode == 2)
      {
        l2 = getLastActivity();
        if (socketReader == null)
        {
          i = 1;
        }
        else
        {
          i = System.currentTimeMillis() - socketReader.getLastReadTime() > 5000L ? 1 : 0;
        }
        if ((l2 != -1L) && (l1 - l2 > 20000L) && (i != 0))
        {
          scheduleReconnect(paramString2);

          while (!pendingRequests.isEmpty())
          {
            enqueue((Hashtable)pendingRequests.removeFirst());
          }

        }

      }

      synchronized (requestQueue)
      {
        if ((stopped) && (requestQueue.isEmpty()))
        {
          break;
        }
        if (requestQueue.size() > 0) {
          localHashtable = (Hashtable)requestQueue.peekFirst();
        } else if ((mode != 1) || (!loggedIn))
        {
          try
          {
            requestQueue.wait(Math.min(60000, 20000));
          }
          catch (InterruptedException localInterruptedException2)
          {
          }
        }
        else {
          try
          {
            requestQueue.wait(pollTimeout);
          }
          catch (InterruptedException localInterruptedException1) {
          }
          if (pollTimeout < 40000)
          {
            pollTimeout += 5000;
          }
          bool = true;
        }
      }
      if (!isSuspended()) {
        if (localHashtable != null) {
          boolean sent;
          if (mode == 1)
          {
            sent = postHttp(localHashtable, paramString1);
          }
          else
          {
            sent = sendSocket(localHashtable);
          }
          if (sent)
          {
            synchronized (requestQueue) {
              if (!requestQueue.isEmpty())
              {
                requestQueue.removeFirst();
              }
            }
            if (getRetryCount() > 0)
            {
              if (backlogged)
              {
                listener.onReconnected();
                backlogged = false;
              }
              setRetryCount(0);
            }
          }
          else
          {
            scheduleReconnect(paramString2);
            pendingRequests.clear();
          }
        }
      } else {
        try {
          Thread.sleep(3000L);
        }
        catch (InterruptedException localInterruptedException3) {
        }
      }
    }
  }

  private void scheduleReconnect(String paramString)
  {
    if (stopped) {
      // no reconnect after a stop: what is left to send is given up, so the poll loop ends
      clearQueue();
      return;
    }
    if (hash != null)
    {
      setRetryCount(getRetryCount() + 1);

      if (getRetryCount() == 1)
      {
        Hashtable localHashtable = new Hashtable();
        synchronized (this) {
          localHashtable.put("e_action", "recover");
          localHashtable.put("e_hash", hash);
          localHashtable.put("e_network", network);
          localHashtable.put("e_time", serverTime);
          localHashtable.put("e_user", user);
          localHashtable.put("e_password", password);
        }

        requestQueue.addFirst(localHashtable);
      }

      if (mode == 2)
      {
        openSocket(paramString);
      }
      else {
        pollTimeout = 2000;
      }

    }

    try
    {
      Thread.sleep(7000L);
    }
    catch (InterruptedException localInterruptedException)
    {
    }
  }

  public final void sendTyping(Contact paramContact, boolean paramBoolean)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "typing");
    localHashtable.put("e_hash", paramContact.getAccount().getHash());
    localHashtable.put("e_user", paramContact.getUser());
    localHashtable.put("e_network", paramContact.getAccount().getNetwork().toString().toUpperCase());

    if (paramContact.getAccount().getNetwork().supportsTypingMode())
    {
      localHashtable.put("e_mode", paramBoolean ? "on" : "off");
      enqueue(localHashtable);
    }
    else {
      if (typingNotifier != null)
      {
        typingNotifier.abort();
        typingNotifier = null;
      }
      if (paramBoolean)
      {
        typingNotifier = new TypingNotifier(this, localHashtable);
        typingNotifier.start();
      }
    }
  }

  public final boolean cancelUpload()
  {
    if ((uploadProgress != null) && (mode == 2)) {
      uploadCancelled = true;
      return true;
    }

    return false;
  }

  public final void sendTypingRoom(com.ebuddy.messenger.Conversation conversation, boolean paramBoolean)
  {
    if (conversation.getAccount().getNetwork().supportsRoomTyping())
    {
      Hashtable localHashtable = new Hashtable();
      localHashtable.put("e_action", "typing_room");
      localHashtable.put("e_hash", conversation.getAccount().getHash());
      localHashtable.put("e_room", conversation.getId());
      localHashtable.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());

      if (typingNotifier != null)
      {
        typingNotifier.abort();
        typingNotifier = null;
      }
      if (paramBoolean)
      {
        typingNotifier = new TypingNotifier(this, localHashtable);
        typingNotifier.start();
      }
    }
  }

  public final void sendPing()
  {
    if (mode == 2)
    {
      Hashtable localHashtable = new Hashtable();
      localHashtable.put("e_action", "ping");
      enqueue(localHashtable);
    }
  }

  private void setProtocol(int paramInt)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "set_protocol");
    localHashtable.put("e_version", Integer.toString(2));
    enqueue(localHashtable);
  }

  public final void sendGetContacts(Account paramAccount)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "get_contacts");
    localHashtable.put("e_hash", paramAccount.getHash());
    localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
    localHashtable.put("e_online", "false");
    localHashtable.put("e_compression", "true");
    enqueue(localHashtable);
  }

  public final Hashtable sendLogin(com.ebuddy.messenger.MasterAccount masterAccount)
  {
    cookie = null;
    setProtocol(2);
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_login");
    localHashtable.put("e_user", masterAccount.getUser());
    localHashtable.put("e_password", masterAccount.getPassword());
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_status", masterAccount.isInvisible() ? "HDN" : "NLN");
    localHashtable.put("e_device", device);
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_service", com.ebuddy.messenger.Network.getMasterService());
    localHashtable.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    localHashtable.put("e_operator", operator);
    localHashtable.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    String str = appModel.getSettings().getPhoneUuid();
    if (str != null)
    {
      localHashtable.put("e_phone_uuid", str);
    }
    synchronized (this) {
      user = masterAccount.getUser();
      password = masterAccount.getPassword();
      network = "MASTER";
    }
    enqueue(localHashtable);
    return localHashtable;
  }

  public final void sendLoginNetwork(Account paramAccount, com.ebuddy.messenger.Status status)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_login_network");
    localHashtable.put("e_status", status.getCode());
    localHashtable.put("e_user", paramAccount.getUser());
    localHashtable.put("e_service", paramAccount.getNetwork().toString().toUpperCase());
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    localHashtable.put("e_network", "MASTER");

    enqueue(localHashtable);
  }

  public final void sendRequestSurvey(com.ebuddy.messenger.MasterAccount masterAccount)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "request_survey");
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    localHashtable.put("e_device", device);
    localHashtable.put("e_locale", appModel.getSettings().getLocale().replace('_', '-'));
    localHashtable.put("e_hash", masterAccount.getHash());
    localHashtable.put("e_network", "MASTER");
    enqueue(localHashtable);
  }

  public final Hashtable sendNetworkSupport()
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "network_support");
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    localHashtable.put("e_device", device);
    localHashtable.put("e_network", "MASTER");
    enqueue(localHashtable);
    return localHashtable;
  }

  public final Hashtable sendRequestDyk()
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "request_dyk");
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    localHashtable.put("e_locale", appModel.getSettings().getLocale().replace('_', '-'));
    enqueue(localHashtable);
    return localHashtable;
  }

  public final void sendNetworkLogout(Account paramAccount)
  {
    if ((paramAccount.isEnabled()) && (paramAccount.getHash() != null) && (!paramAccount.getHash().equals("")))
    {
      Hashtable localHashtable = new Hashtable();
      localHashtable.put("e_action", "logout");
      localHashtable.put("e_hash", paramAccount.getHash());
      localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
      enqueue(localHashtable);
    }
  }

  public final void sendLogout()
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "logout");
    localHashtable.put("e_network", "MASTER");
    enqueue(localHashtable);
  }

  public final void sendFeatureLog(com.ebuddy.messenger.MasterAccount masterAccount, String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "feature_log");
    localHashtable.put("e_log", paramString);
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_hash", masterAccount.getHash());
    enqueue(localHashtable);
  }

  public final Hashtable sendAvailability(String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_availability");
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_user", paramString);
    enqueue(localHashtable);
    return localHashtable;
  }

  public final Hashtable sendCreateAccount(com.ebuddy.messenger.MasterAccount masterAccount)
  {
    setProtocol(2);
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_create");
    localHashtable.put("e_user", masterAccount.getUser());
    localHashtable.put("e_password", masterAccount.getPassword());
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_email", masterAccount.getEmail());
    localHashtable.put("e_gender", String.valueOf(masterAccount.getGender()));
    localHashtable.put("e_dob", masterAccount.getBirthDate());
    localHashtable.put("e_terms", "true");
    localHashtable.put("e_newsletter", masterAccount.wantsNewsletter() ? "true" : "false");
    localHashtable.put("e_operator", operator);
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    localHashtable.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    String str = appModel.getSettings().getPhoneUuid();
    if (str != null)
    {
      localHashtable.put("e_phone_uuid", str);
    }
    synchronized (this) {
      user = masterAccount.getUser();
      password = masterAccount.getPassword();
      network = "MASTER";
    }
    enqueue(localHashtable);

    masterAccount.setNew(true);

    return localHashtable;
  }

  public final void sendAddLogin(Account paramAccount, com.ebuddy.messenger.MasterAccount masterAccount)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_add_login");
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_user", paramAccount.getUser());
    localHashtable.put("e_password", paramAccount.getPassword());
    localHashtable.put("e_service", paramAccount.getNetwork().toString().toUpperCase());
    localHashtable.put("e_initial", paramAccount.getInitialStatus().getCode());
    localHashtable.put("e_signin", "true");
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    localHashtable.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    localHashtable.put("e_hash", masterAccount.getHash());
    enqueue(localHashtable);

    appModel.addAccount(paramAccount.getKey(), paramAccount.getUser(), paramAccount);
  }

  public final void sendUpdateLogin(Account paramAccount, com.ebuddy.messenger.MasterAccount masterAccount, String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_update_login");
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_user", paramAccount.getUser());
    if (paramString != null)
    {
      localHashtable.put("e_newuser", paramString);
    }
    if ((paramAccount.getPassword() != null) && (!paramAccount.getPassword().equals("")))
    {
      localHashtable.put("e_password", paramAccount.getPassword());
    }
    localHashtable.put("e_service", paramAccount.getNetwork().toString().toUpperCase());
    localHashtable.put("e_signin", paramAccount.isSignInEnabled() ? "true" : "false");
    localHashtable.put("e_hash", masterAccount.getHash());
    enqueue(localHashtable);
  }

  public final void sendUpdateProfile(com.ebuddy.messenger.MasterAccount masterAccount, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_update_profile");
    localHashtable.put("e_network", "MASTER");
    if (paramBoolean2)
    {
      localHashtable.put("e_password", masterAccount.getPassword());
    }
    if ((paramBoolean1) && (masterAccount.getEmail() != null))
    {
      localHashtable.put("e_email", masterAccount.getEmail());
    }
    if (paramBoolean3)
    {
      localHashtable.put("e_newsletter", masterAccount.wantsNewsletter() ? "true" : "false");
    }

    enqueue(localHashtable);
  }

  public final void sendRemoveLogin(Account paramAccount)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_remove_login");
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_user", paramAccount.getUser());
    localHashtable.put("e_service", paramAccount.getNetwork().toString().toUpperCase());
    enqueue(localHashtable);
  }

  public final Hashtable sendRetrievePassword(String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_retrieve_password");
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_user", paramString);
    enqueue(localHashtable);
    return localHashtable;
  }

  public final void sendGetProfile()
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "ea_get_profile");
    localHashtable.put("e_network", "MASTER");
    enqueue(localHashtable);
  }

  public final void sendScreen(Account paramAccount, String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      Hashtable localHashtable = new Hashtable();
      localHashtable.put("e_action", "screen");
      localHashtable.put("e_screen", paramString);
      localHashtable.put("e_hash", paramAccount.getHash());
      localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
      enqueue(localHashtable);
    }
  }

  public final void sendSaveProfile(com.ebuddy.messenger.MasterAccount masterAccount, String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "save_profile");
    localHashtable.put("e_profile", paramString);
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_hash", masterAccount.getHash());
    enqueue(localHashtable);
  }

  public final void sendStatus(com.ebuddy.messenger.MasterAccount masterAccount)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "status");
    localHashtable.put("e_status", masterAccount.getStatus().getCode());
    localHashtable.put("e_message", masterAccount.getStatusMessage(false));
    localHashtable.put("e_network", "MASTER");
    localHashtable.put("e_hash", masterAccount.getHash());
    enqueue(localHashtable);
  }

  public final void sendStatusMessage(Account paramAccount, com.ebuddy.messenger.Status status, String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "status");
    localHashtable.put("e_status", status.getCode());
    localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramAccount.getHash());
    localHashtable.put("e_message", status == com.ebuddy.messenger.Status.OFFLINE ? "" : paramString);

    localHashtable.put("e_busy", status.getKey().equals("status_busy") ? "true" : "false");

    enqueue(localHashtable);
  }

  public final void sendInviteContact(Account paramAccount, String paramString1, String paramString2, String paramString3)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "invite_contact");
    localHashtable.put("e_user", paramString2);
    localHashtable.put("e_room", paramString1);
    localHashtable.put("e_message", paramString3);
    localHashtable.put("e_hash", paramAccount.getHash());
    localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
    enqueue(localHashtable);
  }

  public final void sendAddContact(Account paramAccount, String paramString1, String paramString2)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "add_contact");
    localHashtable.put("e_user", paramString1);
    localHashtable.put("e_group", paramString2);
    localHashtable.put("e_hash", paramAccount.getHash());
    localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
    enqueue(localHashtable);
  }

  public final void sendDeleteContact(Contact paramContact)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "delete_contact");
    localHashtable.put("e_user", paramContact.getUser());
    localHashtable.put("e_network", paramContact.getAccount().getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramContact.getAccount().getHash());
    enqueue(localHashtable);
  }

  public final void sendAcceptContact(Account paramAccount, String paramString, boolean paramBoolean)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "accept_contact");
    localHashtable.put("e_user", paramString);
    localHashtable.put("e_add", paramBoolean ? "true" : "false");
    localHashtable.put("e_block", paramBoolean ? "false" : "true");
    localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramAccount.getHash());
    enqueue(localHashtable);
  }

  public final void sendBlockContact(Contact paramContact)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", paramContact.isBlocked() ? "block_contact" : "unblock_contact");
    localHashtable.put("e_user", paramContact.getUser());
    localHashtable.put("e_network", paramContact.getAccount().getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramContact.getAccount().getHash());
    enqueue(localHashtable);
  }

  public final void sendBuzz(com.ebuddy.messenger.Conversation conversation)
  {
    Hashtable localHashtable = new Hashtable();
    if (conversation.getId() != null)
    {
      localHashtable.put("e_action", "buzz_room");
      localHashtable.put("e_room", conversation.getId());
    }
    else
    {
      localHashtable.put("e_action", "buzz");
      localHashtable.put("e_user", conversation.getPartner());
    }
    localHashtable.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());

    localHashtable.put("e_hash", conversation.getAccount().getHash());
    enqueue(localHashtable);
  }

  public final void sendRequestPicture(Contact paramContact)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "request_picture");
    localHashtable.put("e_user", paramContact.getUser());
    localHashtable.put("e_network", paramContact.getAccount().getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramContact.getAccount().getHash());
    enqueue(localHashtable);
  }

  public final void sendGetBanner(int paramInt1, int paramInt2, String paramString, int paramInt3, int paramInt4)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "get_banner");
    localHashtable.put("e_width", String.valueOf(paramInt1));
    localHashtable.put("e_height", String.valueOf(paramInt2));
    localHashtable.put("e_format", paramString);
    localHashtable.put("e_version", "J2ME2");
    localHashtable.put("e_operator", operator);
    localHashtable.put("e_device", device);

    if (paramInt4 == 1)
    {
      localHashtable.put("e_area", "LOGOUT");
    }

    if (paramInt3 != 0)
    {
      localHashtable.put("e_type", String.valueOf(paramInt3));
    }

    enqueue(localHashtable);
  }

  public final void sendPicture(byte[] paramArrayOfByte)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "set_picture");
    localHashtable.put("e_network", "MASTER");

    paramArrayOfByte = Base64.encode(paramArrayOfByte);
    localHashtable.put("e_data", new String(paramArrayOfByte));
    enqueue(localHashtable);
  }

  public final void sendFile(byte[] paramArrayOfByte, Contact paramContact, UploadProgress paramUploadProgress)
  {
    synchronized (this) {
      uploadProgress = paramUploadProgress;
    }

    paramArrayOfByte = Base64.encode(paramArrayOfByte);

    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "send_file");
    localHashtable.put("e_file", "image.jpg");
    localHashtable.put("e_user", paramContact.getUser());
    localHashtable.put("e_network", paramContact.getAccount().getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramContact.getAccount().getHash());
    localHashtable.put("e_length", String.valueOf(paramArrayOfByte.length));
    localHashtable.put("e_data", new String(paramArrayOfByte));
    enqueue(localHashtable);
  }

  public final void sendRetrieveFile(String paramString1, String paramString2, int paramInt, String paramString3)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "retrieve_file");
    localHashtable.put("e_url", paramString1);
    localHashtable.put("e_user", paramString2);
    localHashtable.put("e_max", String.valueOf(paramInt));
    localHashtable.put("e_format", paramString3);
    localHashtable.put("e_network", "MASTER");
    enqueue(localHashtable);
  }

  public final void sendProxy(String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "proxy");
    localHashtable.put("e_url", paramString);
    localHashtable.put("e_data", "");
    enqueue(localHashtable);
  }

  public final void sendRoomMessage(com.ebuddy.messenger.Conversation conversation, String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    if (conversation.getId() != null)
    {
      localHashtable.put("e_action", "send_message_room");
      localHashtable.put("e_room", conversation.getId());
    }
    else
    {
      localHashtable.put("e_action", "send_message");
      localHashtable.put("e_user", conversation.getPartner());
    }
    localHashtable.put("e_message", paramString);
    localHashtable.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", conversation.getAccount().getHash());
    enqueue(localHashtable);
  }

  public final void sendMessage(Contact paramContact, String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_action", "send_message");
    localHashtable.put("e_user", paramContact.getUser());
    localHashtable.put("e_message", paramString);
    localHashtable.put("e_network", paramContact.getAccount().getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramContact.getAccount().getHash());
    enqueue(localHashtable);
  }

  public final void sendLeaveRoom(com.ebuddy.messenger.Conversation conversation)
  {
    Hashtable localHashtable = new Hashtable();
    if (conversation.getId() != null)
    {
      localHashtable.put("e_action", "leave_room");
      localHashtable.put("e_room", conversation.getId());
    }
    else
    {
      localHashtable.put("e_action", "leave");
      localHashtable.put("e_user", conversation.getPartner());
    }
    localHashtable.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", conversation.getAccount().getHash());
    enqueue(localHashtable);
  }

  public final void sendAcceptInvitation(Account paramAccount, String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_room", paramString);
    localHashtable.put("e_action", "accept_invitation");
    localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramAccount.getHash());
    enqueue(localHashtable);
  }

  public final void sendDeclineInvitation(Account paramAccount, String paramString)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("e_room", paramString);
    localHashtable.put("e_action", "decline_invitation");
    localHashtable.put("e_network", paramAccount.getNetwork().toString().toUpperCase());
    localHashtable.put("e_hash", paramAccount.getHash());
    localHashtable.put("e_message", "Declined.");
    enqueue(localHashtable);
  }

  public final void handleServerLine(String paramString)
  {
    if (paramString == null) {
      return;
    }
    listener.onDataReceived();
    int j = 0;
    for (int i = 0; i < paramString.length(); i++)
    {
      if (paramString.charAt(i) == ':') {
        j++;
      }
    }
    if (j != 4) {
      return;
    }
    String[] arrayOfString = new String[5];
    int k = 0;
    for (int m = 0; m < 5; m++)
    {
      int n = paramString.indexOf(':', k);
      if (n < 0) {
        n = paramString.length() - 1;
      }
      arrayOfString[m] = (k < n ? paramString.substring(k, n) : "");
      k = n + 1;
    }
    params.clear();
    String value;
    int n;
    for (int m = 0; m < arrayOfString[4].length() - 2; m = n + 1)
    {
      n = arrayOfString[4].indexOf(';', m);
      if (n < 0) {
        n = arrayOfString[4].length();
      }
      int i = arrayOfString[4].indexOf('=', m);
      String str1 = arrayOfString[4].substring(m, i);
      String str2 = i < n ? arrayOfString[4].substring(i + 1, n) : "";
      value = urlDecode(str2).replace('`', '\'');

      params.put(str1, value);
    }

    synchronized (this)
    {
      serverTime = arrayOfString[1];
      pollTimeout = 2000;
    }

    listener.onServerEvent(Integer.parseInt(arrayOfString[0]), arrayOfString[2], arrayOfString[3], params);
  }

  public final boolean enqueue(Hashtable paramHashtable)
  {
    if ((getRetryCount() > 0) && (!((String)paramHashtable.get("e_action")).equals("ping")) && (!((String)paramHashtable.get("e_action")).equals("logout")) && (!((String)paramHashtable.get("e_action")).equals("typing")))
    {
      listener.onConnectionLost();

      synchronized (this) {
        backlogged = true;
      }
    }
    synchronized (requestQueue) {
      if (!stopped)
      {
        requestQueue.addLast(paramHashtable);
        requestQueue.notifyAll();
        return true;
      }
    }
    return false;
  }

  public final void shutdown(boolean paramBoolean)
  {
    synchronized (requestQueue) {
      if (paramBoolean)
      {
        requestQueue.clear();
      }
      stopped = true;
      requestQueue.notifyAll();
    }
  }

  public final void clearQueue()
  {
    synchronized (requestQueue) {
      requestQueue.clear();
      requestQueue.notifyAll();
    }
  }

  public final Hashtable nextRequest() {
    synchronized (requestQueue) {
      return (Hashtable)requestQueue.peekFirst();
    }
  }

  private void close() {
    if (socketReader != null)
    {
      socketReader.stop(false);
    }
    socketReader = null;
    try {
      if (socketOut != null) {
        socketOut.close();
      }
    }
    catch (IOException localIOException1) {
    }
    socketOut = null;
    try {
      if (socket != null) {
        socket.close();
      }
    }
    catch (IOException localIOException2) {
    }
    socket = null;

    connected = false;
  }

  public static final String urlDecode(String paramString) {
    StringBuffer localStringBuffer = new StringBuffer();
    int j = paramString.length();
    int k = 0;
    int m = -1;
    for (int i = 0; i < j; i++) {
      int q;
      switch (q = paramString.charAt(i)) {
      case '+':
    	  q = 32;
    	  break;
      case '%':
    	  i++;
    	  char c = paramString.charAt(i);
    	  int i1 = (Character.isDigit(c) ? c - '0' : 10 + Character.toLowerCase(c) - 97) & 0xF;
    	  i++;
    	  c = paramString.charAt(i);
    	  int i2 = (Character.isDigit(c) ? c - '0' : 10 + Character.toLowerCase(c) - 97) & 0xF;
    	  q = i1 << 4 | i2 & 0xF;
      }

      // Reassemble UTF-8 multi-byte sequences
      if ((q & 0xC0) == 128)
      {
        k = k << 6 | q & 0x3F;
        if (--m == 0)
          localStringBuffer.append((char)k);
      }
      else if ((q & 0x80) == 0)
      {
        localStringBuffer.append((char)q);
      }
      else if ((q & 0xE0) == 192)
      {
        k = q & 0x1F;
        m = 1;
      }
      else if ((q & 0xF0) == 224)
      {
        k = q & 0xF;
        m = 2;
      }
      else if ((q & 0xF8) == 240)
      {
        k = q & 0x7;
        m = 3;
      }
      else if ((q & 0xFC) == 248)
      {
        k = q & 0x3;
        m = 4;
      }
      else
      {
        k = q & 0x1;
        m = 5;
      }

    }

    return localStringBuffer.toString();
  }

  public static final String unescapeXml(String paramString)
  {
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    int i = 0; int m = 0;
    int k = 0;
    while ((i = paramString.indexOf('&', m)) != -1)
    {
      m = paramString.indexOf(';', i);
      if (m == -1) break;
      String str = paramString.substring(i, m);
      if (str.equals("&quot"))
        localStringBuffer.setCharAt(i - k, '"');
      else if (str.equals("&amp"))
        localStringBuffer.setCharAt(i - k, '&');
      else if (str.equals("&lt"))
        localStringBuffer.setCharAt(i - k, '<');
      else if (str.equals("&gt"))
        localStringBuffer.setCharAt(i - k, '>');
      else if (str.equals("&apos"))
        localStringBuffer.setCharAt(i - k, '\'');
      localStringBuffer.delete(i + 1 - k, m + 1 - k);
      k += m - i;
    }
    return localStringBuffer.toString();
  }

  static String urlEncode(String paramString)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    int j = paramString.length();
    for (int i = 0; i < j; i++) {
      int k = paramString.charAt(i);
      if (('A' <= k) && (k <= 'Z'))
        localStringBuffer.append((char)k);
      else if (('a' <= k) && (k <= 'z'))
        localStringBuffer.append((char)k);
      else if (('0' <= k) && (k <= '9'))
        localStringBuffer.append((char)k);
      else if (k == 32)
        localStringBuffer.append('+');
      else if ((k == 45) || (k == 95) || (k == 46) || (k == 33) || (k == 126) || (k == 42) || (k == 39) || (k == 40) || (k == 41))
        localStringBuffer.append((char)k);
      else if (k <= 127)
      {
        appendHex(localStringBuffer, k);
      } else {
        if (k <= 2047)
        {
          appendHex(localStringBuffer, 0xC0 | k >> 6);
          appendHex(localStringBuffer, 0x80 | k & 0x3F);
        }
        else
        {
          appendHex(localStringBuffer, 0xE0 | k >> 12);
          appendHex(localStringBuffer, 0x80 | k >> 6 & 0x3F);
          appendHex(localStringBuffer, 0x80 | k & 0x3F);
        }
      }
    }
    return localStringBuffer.toString();
  }

  private static void appendHex(StringBuffer paramStringBuffer, int paramInt)
  {
    paramStringBuffer.append('%');
    int i = paramInt >> 4 & 0xF;
    paramStringBuffer.append((char)(i < 10 ? i + 48 : i + 65 - 10));
    i = paramInt & 0xF;
    paramStringBuffer.append((char)(i < 10 ? i + 48 : i + 65 - 10));
  }

  public final synchronized boolean isFinished() {
    return finished;
  }

  public final int getMode() {
    return mode;
  }

  public final synchronized String getUpdate() {
    return update;
  }

  private synchronized boolean isSuspended() {
    return suspended;
  }

  public final synchronized void setSuspended(boolean paramBoolean) {
    suspended = paramBoolean;
  }

  private synchronized void setRetryCount(int paramInt) {
    retryCount = paramInt;
  }

  private synchronized int getRetryCount() {
    return retryCount;
  }

  private synchronized long getLastActivity() {
    return lastActivity;
  }

  private synchronized void setLastActivity(long paramLong) {
    lastActivity = paramLong;
  }

  public final String getHost() {
    return host;
  }

  public final String getPort() {
    return port;
  }

  static
  {
    CalraRel.classLoaded("i");
    cache = null;
    serverConfig = ServerConfig.getInstance();
    httpUrl = new StringBuffer().append("http://").append(serverConfig.getServerAddress(false)).toString();
    socketUrl = new StringBuffer().append("socket://").append(serverConfig.getServerAddress(true)).toString();
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("i");
    cache = null;
    serverConfig = ServerConfig.getInstance();
    httpUrl = new StringBuffer().append("http://").append(serverConfig.getServerAddress(false)).toString();
    socketUrl = new StringBuffer().append("socket://").append(serverConfig.getServerAddress(true)).toString();
  }

  public static void staticSuperCleaningRoutine()
  {
    cache = null;
    user = null;
    password = null;
    network = null;
    hash = null;
  }
}
