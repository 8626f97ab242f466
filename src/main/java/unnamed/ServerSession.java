/*
 * Runs a client session with a messaging server on its own thread, over either HTTP POST (mode 1)
 * or a persistent socket (mode 2). The public send methods build tables of "e_"-keyed strings and
 * enqueue them. run() first sends a "check" request to learn the dispatch host and port, then
 * finish() and pollLoop() drain the queue, polling, pinging and reconnecting as needed. Each sent
 * request is appended to pendingRequests, so handleResponse can pair each response with the oldest
 * unanswered request and route it by action to the listener and app model. Server-pushed lines
 * arrive through handleServerLine. Shared state is guarded by two monitors: requestQueue, for the
 * queue and host/port, and the session object, for cookie, time, hash, retry count and activity
 * time.
 */
package unnamed;

import com.ebuddy.messenger.AppMIDlet;
import com.ebuddy.messenger.AppModel;
import com.ebuddy.messenger.Conversation;
import com.ebuddy.messenger.MasterAccount;
import com.ebuddy.messenger.Network;
import com.ebuddy.messenger.Resources;
import com.ebuddy.messenger.SessionListener;
import com.ebuddy.messenger.Settings;
import com.ebuddy.messenger.Status;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public final class ServerSession
  implements Runnable
{
  private static String cache;
  private static ServerConfig serverConfig;
  /**
   * Base address for the initial check request in HTTP mode, built once in the static initializer
   * from ServerConfig.
   */
  private static String httpUrl;
  /**
   * Base address for the initial check request in socket mode, built alongside httpUrl.
   */
  private static String socketUrl;
  private final String device;
  private final String operator;
  /**
   * Outgoing requests waiting to be sent, and also the monitor on which the worker waits and
   * producers notify. The head is only peeked before sending and removed after a successful send,
   * so a failed send leaves it in place to be sent again.
   */
  private final HashtableQueue requestQueue;
  /**
   * Requests already sent but not yet answered, in send order. handleResponse removes the head for
   * each response, so responses must come back in the order the requests went out.
   */
  private final HashtableQueue pendingRequests;
  /**
   * 1 selects HTTP POST transport and 2 selects socket transport, as the branches in run, finish,
   * pollLoop and writeChunked test.
   */
  private int mode;
  /**
   * Set by shutdown or at the end of finish. Once true, enqueue refuses new requests and the poll
   * loop exits as soon as the queue is empty.
   */
  private volatile boolean stopped = false;
  private volatile boolean finished;
  private volatile boolean connected = false;
  /**
   * Becomes true after a successful login or account creation. In HTTP mode, an empty queue leads
   * to timed polls only after that.
   */
  private volatile boolean loggedIn = false;
  private SessionListener listener;
  /**
   * Session cookie as name=value, cut from the set-cookie value at the first ';'. It is sent as a
   * form field and URL path parameter over HTTP, and as a Cookie field over the socket.
   */
  private String cookie;
  /**
   * Server time token echoed back as e_time. It starts empty, is taken once from the first
   * response carrying e_time, and is then replaced by every server event line.
   */
  private String serverTime;
  /**
   * Milliseconds the logged-in HTTP loop waits on an empty queue before queueing a poll. It is
   * reset to 2000 on activity and grows by 5000 per idle wait while below 40000: 2000, 7000, ...
   * 37000, 42000, after which it stays.
   */
  private int pollTimeout;
  /**
   * Dispatch host and port from the check response. They are written under the requestQueue lock
   * so that run's wait on that lock sees them.
   */
  private String host;
  private String port;
  private String update;
  /**
   * Reconnect attempts since the last successful send. While above zero, enqueue reports a lost
   * connection, and the next successful send reports recovery and resets it.
   */
  private int retryCount = 0;
  /**
   * The static user, password, network and hash below come from the last login or account creation
   * so scheduleReconnect can build a recover request. Being static, they are shared by every
   * session instance until staticSuperCleaningRoutine clears them.
   */
  private static String user;
  private static String password;
  private static String network;
  private static String hash;
  /**
   * Set when a request is enqueued during reconnection; the next successful send then calls
   * onReconnected and clears it.
   */
  private boolean backlogged;
  /**
   * While true, the poll loop sends nothing and sleeps 3 s per pass.
   */
  private boolean suspended;
  /**
   * Time at which a socket request needing a reply was sent, or -1 when none is outstanding. The
   * socket poll loop reconnects when this stays set for over 20 s with no read for 5 s.
   */
  private long lastActivity = -1L;
  private Connection socket;
  private HttpConnection httpConnection;
  private ResponseReader socketReader;
  private OutputStream socketOut;
  private ResponseReader httpReader;
  /**
   * Source of the cnt query value that makes each HTTP request URL unique.
   */
  private Random random;
  /**
   * At most one notifier is kept; each new typing call aborts the previous one before starting
   * another.
   */
  private TypingNotifier typingNotifier;
  private AppModel appModel;
  /**
   * Progress listener for a file upload in flight. sendFile sets it and writeChunked clears it
   * when the chunked write ends.
   */
  private UploadProgress uploadProgress;
  /**
   * Set by cancelUpload and read by writeChunked between parts; reset to false at the end of each
   * chunked write.
   */
  private volatile boolean uploadCancelled;
  /**
   * Reused for every server event line and cleared before parsing, so a listener holding the table
   * sees it change on the next line.
   */
  private Hashtable params = new Hashtable();

  /**
   * Reads device and operator names from Resources, then starts the worker thread. run may already
   * be sending the check request by the time the caller holds the object, so the listener must be
   * ready for callbacks.
   */
  public ServerSession(int connectionMode, SessionListener sessionListener) {
    mode = connectionMode;
    listener = sessionListener;
    appModel = AppModel.getInstance();
    requestQueue = new HashtableQueue();
    pendingRequests = new HashtableQueue();

    Resources resources = Resources.getInstance();
    device = resources.getProperty("device");
    operator = resources.getProperty("operator");
    random = new Random();
    serverTime = "";

    new Thread(this).start();
  }

  /**
   * Sends one request as a URL-encoded form POST. If the reply carries an e_result header, the
   * request is recorded as pending and the header table is handled as its response. Returns false
   * on I/O or security failure, or when no e_result header comes back, which pollLoop treats as a
   * failed send. The stream and connection are closed in finally, so nothing outlives one call.
   */
  private boolean postHttp(Hashtable request, String url)
  {
    if ((request != null) && (!((String)request.get("e_action")).equals("poll")))
    {
      // Any non-poll request resets the idle poll back-off to 2 s so the next poll follows
      // quickly.
      pollTimeout = 2000;
    }
    Hashtable headers = new Hashtable();
    listener.onRequestSending();

    // serverTime starts as an empty string, so e_time is added only once the server has supplied a
    // time.
    if ((serverTime != null) && (!serverTime.equals("")))
    {
      request.put("e_time", serverTime);
    }

    String cookieName = null;
    String cookieValue = null;
    // The cookie is split at its first '=' and its lower-cased name becomes a form field; for
    // example, JSESSIONID=abc adds jsessionid=abc to the body.
    if (cookie != null)
    {
      int separator = cookie.indexOf("=");
      if (separator != -1) {
        cookieName = cookie.substring(0, separator);
        cookieValue = cookie.substring(separator + 1);
        request.put(cookieName.toLowerCase(), cookieValue);
      }

    }

    // Joins name=value pairs with '&'. Only the values are encoded, keys go out as written, and
    // Hashtable order decides the field order.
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
      // A value equal to send_file, the e_action of a file upload, selects chunked writing with
      // progress reports below.
      if (value.equals("send_file"))
      {
        sendingFile = 1;
      }
      body.append(new StringBuffer().append(name).append('=').append(value).toString());
    }
    // The values are ASCII after urlEncode, so the default charset conversion leaves them
    // unchanged.
    byte[] bytes = body.toString().getBytes();
    ThreadActivityTracker tracker = ThreadActivityTracker.getInstance();
    Thread thread = Thread.currentThread();
    OutputStream out = null;
    try
    {
      // The thread is registered with ThreadActivityTracker before the blocking steps; touch
      // follows each one and release runs in finally.
      tracker.watch(thread, null);
      // A random cnt parameter keeps each URL distinct, so no cache along the way can answer the
      // POST with an older reply.
      long cacheBuster = random.nextLong();
      String cookieParam = cookie == null ? "" : new StringBuffer().append(";").append(cookieName.toLowerCase()).append("=").append(cookieValue).toString();

      httpConnection = ((HttpConnection)FakeConnector.open(new StringBuffer().append(url).append(cookieParam).append("?cnt=").append(cacheBuster).toString(), Connector.READ_WRITE, true));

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

      // Chunked writing needs both a file upload and a registered progress listener; otherwise the
      // whole body is written in one call.
      if ((sendingFile != 0) && (progress != null)) {
        writeChunked(bytes, out, false);
      } else {
        out.write(bytes);
      }

      tracker.touch(thread);

      // httpReader stays set until finally, because handleResponse reads body data through it for
      // the actions skipped below.
      httpReader = new ResponseReader(httpConnection.openInputStream(), this, httpConnection);

      // For retrieve_file and get_contacts the body is not read here. handleResponse first tells
      // the reader the expected length and then reads it.
      if ((!((String)request.get("e_action")).equals("retrieve_file")) && (!((String)request.get("e_action")).equals("get_contacts")))
      {
        httpReader.read(false);
      }

      tracker.touch(thread);

      String key;
      int index = 0;
      // Collects every response header under a lower-cased key, so the response table holds keys
      // such as e_result, set-cookie and content-length.
      while ((key = httpConnection.getHeaderFieldKey(index)) != null)
      {
    	  key = key.toLowerCase();
    	  headers.put(key, httpConnection.getHeaderField(index++));
      }

      // The request is added to pendingRequests just before handleResponse removes it again as the
      // head, which keeps the same FIFO pairing the socket path uses.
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
      // The reader, stream and connection are all dropped here whatever happened, and close errors
      // are ignored.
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

  /**
   * Writes one request over the open socket as key=value; pairs ended by a newline. The request is
   * added to pendingRequests before writing so its reply can be matched. Returns false when not
   * connected or when a write fails; after a failed write the pending entry is removed again.
   */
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
      // The socket counts as read-idle when there is no reader or nothing has been read for over
      // 10 s.
      readIdle = System.currentTimeMillis() - socketReader.getLastReadTime() > 10000L ? 1 : 0;
    }

    // Starts the activity timer only if none is running, the socket is read-idle and the action is
    // not one of login, contacts, profile, logout, check, availability, file upload or account
    // creation. pollLoop uses this time to detect a reply that never comes.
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
      // e_time and the cookie are put into the request table itself, so they stay in it if the
      // request is queued again later.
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
        // During an upload, the e_data field goes through writeChunked for progress reports, and
        // writeChunked appends the ';' itself.
        if ((progress != null) && (key.equals("e_data")))
        {
          writeChunked(new StringBuffer().append(key).append("=").append(urlEncode(value)).toString().getBytes(), socketOut, true);
        } else {
          socketOut.write(new StringBuffer().append(key).append("=").append(urlEncode(value)).append(";").toString().getBytes());
        }
      }

      // The newline ends the request on the wire, and the flush sends it at once.
      socketOut.write("\n".getBytes());
      socketOut.flush();
    } catch (IOException e) {
      pendingRequests.removeLast();
      return false;
    }
    return true;
  }

  /**
   * Writes data in ten parts, reporting progress after each, with the last part taking the
   * remainder. For example, 1005 bytes give nine parts of 100 and a last part of 105, with
   * progress 10, 20, ... 100. Under 10 bytes, the first nine parts are empty and the last holds
   * everything. Only in socket mode can a cancel stop the write, and never before the first part.
   */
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
        // After a cancel the remaining parts are skipped, but the ';' below is still written so
        // the socket record stays terminated.
        uploadProgress.onCancelled();
        break;
      }
      out.write(data, chunk * chunkSize, chunkLength);
      uploadProgress.setProgress(100 / chunks * (chunk + 1));

      // In HTTP mode, each part re-registers the thread with the tracker together with the open
      // connection.
      if (mode == 1) {
        ThreadActivityTracker.getInstance().watch(Thread.currentThread(), httpConnection);
      }
    }
    if (socketMode)
    {
      out.write(";".getBytes());
    }

    // onCompleted is reported for each HTTP upload and for socket uploads that were not cancelled;
    // a cancelled upload got onCancelled instead.
    if ((!uploadCancelled) || (!socketMode)) {
      uploadProgress.onCompleted();
    }
    // Clearing both fields ends the upload, so later e_data fields are written in one piece.
    uploadCancelled = false;
    uploadProgress = null;
  }

  /**
   * Makes sendSocket refuse requests until openSocket succeeds again.
   */
  public final synchronized void markDisconnected()
  {
    connected = false;
  }

  /**
   * Closes any previous socket and clears the activity timer, then opens a stream connection,
   * starts its reader and opens the output stream. connected becomes true only if every step
   * succeeded; an I/O or security failure leaves it false.
   */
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

  /**
   * Pairs a response with the oldest pending request and acts on it according to that request's
   * e_action. Each call consumes one pending entry, so calls must match sends one for one. After
   * the per-action handling, it stores any set-cookie value and the first e_time seen.
   */
  public final void handleResponse(Hashtable response)
  {
    Hashtable request = (Hashtable)pendingRequests.removeFirst();

    // Any OK result, and any answer to a recover request, clears the activity timer, because the
    // connection has shown it is alive.
    if ((response.get("e_result").equals("OK")) || (request.get("e_action").equals("recover")))
    {
      setLastActivity(-1L);
    }

    String value;
    if ((request.get("e_action").equals("ea_login")) || (request.get("e_action").equals("ea_create")))
    {
      Settings settings = appModel.getSettings();
      // The phone UUID is taken from the server only when none is stored, and is then saved.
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
      // MASTER logins report the hash and ad setting, or handle the failure. Logins for other
      // networks only report a failure for the matching account.
      if (((String)request.get("e_network")).equals("MASTER"))
      {
        if (response.get("e_result").equals("OK"))
        {
          if (response.containsKey("e_hash"))
          {
            listener.onLoginHash((String)response.get("e_hash"));
          }

          // Ads stay enabled unless e_paid is exactly the string true.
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
            MasterAccount masterAccount = appModel.getMasterAccount();
            // Example: a failed login with password Secret is retried as secret. If that also
            // fails, the first letter is already lower case, so no retry follows and the failure
            // is reported.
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
            // Records whether a second attempt was sent for this failure.
            masterAccount.setLoginRetried(retried);
          }
          else if (request.get("e_action").equals("ea_create"))
          {
            listener.onCreateResult(new StringBuffer().append("KO_").append(error).toString());
          }

          // When a retry was sent, the failure is not reported yet; the retry's own response
          // decides.
          if (!retried)
          {
            listener.onLoginFailed();
            listener.showError(error, true);
          }
        }
      }
      else
      {
        Network networkType = Network.fromName((String)request.get("e_network"));
        Account account = appModel.findAccount((String)request.get("e_user"), networkType);
        if (!response.get("e_result").equals("OK"))
          listener.onAccountLoginResult(account, false);
      }
    }
    else if (request.get("e_action").equals("check"))
    {
      synchronized (requestQueue)
      {
        // Setting host under the requestQueue lock and notifying wakes run, which waits for host
        // to become non-null.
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
        // e_status 1 shows e_error, if present, with the flag false; e_status 2 shows it with the
        // flag true; any other status shows nothing.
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
        // The name counts as available only if the result is OK and e_available is yes. Otherwise
        // a missing error becomes "-", so the listener gets a non-null reason on failure.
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
          // The data follows on the socket. The reader is told its length and given an info table
          // naming the URL and the command, so the bytes can be matched when they arrive.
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
          // Over HTTP, the length comes from the content-length header and the body is read now
          // from postHttp's still-open connection. Over the socket, the length is e_length and the
          // reader collects the bytes as they arrive.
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
          Resources resources = Resources.getInstance();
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
            // A missing or empty length is treated as 0 bytes.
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

            // A failed banner request clears the banner id below rather than keeping the previous
            // one.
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
          Resources resources;
          if (request.get("e_action").equals("send_file"))
          {
            if (!response.get("e_result").equals("OK"))
            {
              setLastActivity(-1L);
              resources = Resources.getInstance();
              value = (String)response.get("e_error");
              // A size mismatch has its own callback. Other errors are reported with the localized
              // send-failed text as a prefix, for example "<text>: ERR".
              if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(value))
              {
                listener.onSendFileFailed(new StringBuffer().append(resources.getText("%TXT_SEND_FAILED%")).append(": ").append(value).toString());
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
              // A survey is shown only when e_enabled is exactly true.
              if ("true".equals((String)response.get("e_enabled")))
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
              // Failure is reported as a null network list rather than left unanswered.
              listener.onNetworkSupport(null);
              setLastActivity(-1L);
            }
          }
        }
      }
    }
    // Only the part before the first ';' (character 59) is kept, dropping attributes; for example,
    // id=42; Path=/ becomes id=42.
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
      // Responses set serverTime only while it is still empty; after that, only server event lines
      // change it.
      if ((time != null) && (serverTime.equals("")))
      {
        serverTime = time;
      }
    }
  }

  /**
   * Hands body bytes and the info table that described them to the listener.
   */
  public final void deliverBinary(byte[] data, Hashtable info)
  {
    listener.onBinaryData(data, info);
  }

  /**
   * Worker thread body. It sends a check request to learn the dispatch host and port, then passes
   * whether that worked to finish, which runs the rest of the session on this thread. Over HTTP
   * the reply arrives within postHttp. Over the socket, it waits up to about 20 s for
   * handleResponse to set host, then closes the check socket.
   */
  public final void run()
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "check");
    request.put("e_version", "J2ME2");
    request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));

    request.put("e_device", device);
    request.put("e_operator", operator);

    // The user name is included only when a master account exists and this is not the first run.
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
          // Waits in slices until host is set, the session stops, or 19.5 s have passed. Each wait
          // uses what is left of a 20 s budget, so early wakeups do not extend the total.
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
      // The check socket is closed in both outcomes; finish opens a new one to the returned host.
      close();
    }
    finish(ok);
  }

  /**
   * Counts one more retry, resets the poll back-off, and re-enters finish as if the check had
   * succeeded, reusing the known host and port. The poll loop then runs on the calling thread
   * until it ends.
   */
  public final void retry()
  {
    setRetryCount(getRetryCount() + 1);
    pollTimeout = 2000;
    finish(true);
  }

  /**
   * After a successful check, builds the socket and HTTP dispatch addresses from host and port and
   * runs the poll loop until it returns; otherwise it records which transport failed. Then it
   * closes the socket, marks the session finished, reports a connect failure only if the session
   * was not stopped meanwhile, and sets stopped.
   */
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

      // Only socket mode opens a connection here; HTTP opens one per request inside postHttp.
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

    // Both outcomes end here, so a finished session always has its socket closed and stopped set.
    close();
    finished = true;
    if ((socketFailed) && (!stopped))
      listener.onSocketConnectFailed();
    else if ((httpFailed) && (!stopped))
      listener.onHttpConnectFailed();
    stopped = true;
  }

  /**
   * Main send loop, running until the session is stopped and the queue is empty. Each pass may
   * queue an HTTP poll, queue a socket ping after 60 s of quiet, and check the socket for a
   * stalled reply; then it takes the head request or waits, and sends what it took. A failed send
   * schedules a reconnect and drops the pending list, leaving the request at the head to be sent
   * again.
   */
  private void pollLoop(String dispatchUrl, String socketAddress)
  {
    boolean pollDue = false;

    long lastPing = System.currentTimeMillis();

    while ((!stopped) || (!requestQueue.isEmpty()))
    {
      Hashtable request = null;

      // pollDue is set after an idle HTTP wait. The poll asks for events since serverTime, or
      // since "0" when no time is known yet.
      if (pollDue)
      {
        Hashtable pollRequest = new Hashtable();
        pollRequest.put("e_action", "poll");
        pollRequest.put("e_format", "EMF");
        pollRequest.put("e_timeout", "5000");
        pollRequest.put("e_time", (serverTime != null) && (!serverTime.equals("")) ? serverTime : "0");

        enqueue(pollRequest);
        pollDue = false;
      }

      long now = System.currentTimeMillis();
      // A ping goes out only when nothing else is queued, and sendPing does nothing in HTTP mode.
      if ((now - lastPing >= 60000L) && (requestQueue.isEmpty()))
      {
        sendPing();
        lastPing = now;
      }

      long activity;
      int readIdle;
      if (mode == 2)
      {
        activity = getLastActivity();
        if (socketReader == null)
        {
          readIdle = 1;
        }
        else
        {
          readIdle = System.currentTimeMillis() - socketReader.getLastReadTime() > 5000L ? 1 : 0;
        }
        // A reply counts as lost when the activity timer has run for over 20 s and nothing was
        // read for 5 s. The socket is reopened, and every unanswered request is queued again at
        // the end, in its original order.
        if ((activity != -1L) && (now - activity > 20000L) && (readIdle != 0))
        {
          scheduleReconnect(socketAddress);

          while (!pendingRequests.isEmpty())
          {
            enqueue((Hashtable)pendingRequests.removeFirst());
          }

        }

      }

      synchronized (requestQueue)
      {
        // The loop exits here only once a stop was requested and nothing remains to send.
        if ((stopped) && (requestQueue.isEmpty()))
        {
          break;
        }
        if (requestQueue.size() > 0) {
          request = (Hashtable)requestQueue.peekFirst();
        } else if ((mode != 1) || (!loggedIn))
        {
          try
          {
            requestQueue.wait(Math.min(60000, 20000));
          }
          catch (InterruptedException e)
          {
          }
        }
        else {
          try
          {
            // Logged-in HTTP mode waits pollTimeout, grows it while below 40 s, and then schedules
            // a poll. An enqueue wakes the wait early, but the poll is still scheduled.
            requestQueue.wait(pollTimeout);
          }
          catch (InterruptedException e) {
          }
          if (pollTimeout < 40000)
          {
            pollTimeout += 5000;
          }
          pollDue = true;
        }
      }
      // While suspended nothing is sent, and a request taken above stays at the head for a later
      // pass.
      if (!isSuspended()) {
        if (request != null) {
          boolean sent;
          if (mode == 1)
          {
            sent = postHttp(request, dispatchUrl);
          }
          else
          {
            sent = sendSocket(request);
          }
          if (sent)
          {
            synchronized (requestQueue) {
              // The guard covers a queue that clearQueue or shutdown emptied during the send.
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
            // After a failed send the pending list is cleared, so no replies are expected for
            // earlier requests.
            scheduleReconnect(socketAddress);
            pendingRequests.clear();
          }
        }
      } else {
        try {
          Thread.sleep(3000L);
        }
        catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * With a session hash known, counts the attempt. On the first attempt it puts a recover request
   * with the stored credentials at the front of the queue, then reopens the socket or, over HTTP,
   * resets the poll back-off. Without a hash nothing is reopened. In every case except a stopped
   * session, it then sleeps 7 s so that repeated failures are spaced out.
   */
  private void scheduleReconnect(String socketAddress)
  {
    if (stopped) {
      // no reconnect after a stop: what is left to send is given up, so the poll loop ends
      clearQueue();
      return;
    }
    if (hash != null)
    {
      setRetryCount(getRetryCount() + 1);

      // Only the first attempt queues recover; later attempts just reconnect, until a successful
      // send resets the count to 0.
      if (getRetryCount() == 1)
      {
        Hashtable request = new Hashtable();
        synchronized (this) {
          request.put("e_action", "recover");
          request.put("e_hash", hash);
          request.put("e_network", network);
          request.put("e_time", serverTime);
          request.put("e_user", user);
          request.put("e_password", password);
        }

        requestQueue.addFirst(request);
      }

      if (mode == 2)
      {
        openSocket(socketAddress);
      }
      else {
        pollTimeout = 2000;
      }

    }

    try
    {
      Thread.sleep(7000L);
    }
    catch (InterruptedException e)
    {
    }
  }

  /**
   * Networks with a typing mode get one on or off request. Others get a TypingNotifier holding the
   * request while typing lasts, and stopping typing just aborts it.
   */
  public final void sendTyping(Contact contact, boolean typing)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "typing");
    request.put("e_hash", contact.getAccount().getHash());
    request.put("e_user", contact.getUser());
    request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());

    if (contact.getAccount().getNetwork().supportsTypingMode())
    {
      request.put("e_mode", typing ? "on" : "off");
      enqueue(request);
    }
    else {
      if (typingNotifier != null)
      {
        typingNotifier.abort();
        typingNotifier = null;
      }
      if (typing)
      {
        typingNotifier = new TypingNotifier(this, request);
        typingNotifier.start();
      }
    }
  }

  /**
   * Only socket uploads can be cancelled. The flag is read by writeChunked between parts, after at
   * least one part was written; true means the cancel was recorded.
   */
  public final boolean cancelUpload()
  {
    if ((uploadProgress != null) && (mode == 2)) {
      uploadCancelled = true;
      return true;
    }

    return false;
  }

  /**
   * Sends only for networks that support room typing. It shares the single typingNotifier slot
   * with sendTyping, so a room notifier replaces a contact one.
   */
  public final void sendTypingRoom(Conversation conversation, boolean typing)
  {
    if (conversation.getAccount().getNetwork().supportsRoomTyping())
    {
      Hashtable request = new Hashtable();
      request.put("e_action", "typing_room");
      request.put("e_hash", conversation.getAccount().getHash());
      request.put("e_room", conversation.getId());
      request.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());

      if (typingNotifier != null)
      {
        typingNotifier.abort();
        typingNotifier = null;
      }
      if (typing)
      {
        typingNotifier = new TypingNotifier(this, request);
        typingNotifier.start();
      }
    }
  }

  public final void sendPing()
  {
    if (mode == 2)
    {
      Hashtable request = new Hashtable();
      request.put("e_action", "ping");
      enqueue(request);
    }
  }

  /**
   * Queues a set_protocol request for version 2; callers queue it just ahead of their login or
   * account-creation request.
   */
  private void setProtocol(int version)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "set_protocol");
    request.put("e_version", Integer.toString(2));
    enqueue(request);
  }

  /**
   * Asks for one account's contacts in compressed form. handleResponse then reads the body as
   * binary data of the announced length.
   */
  public final void sendGetContacts(Account account)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "get_contacts");
    request.put("e_hash", account.getHash());
    request.put("e_network", account.getNetwork().toString().toUpperCase());
    request.put("e_online", "false");
    request.put("e_compression", "true");
    enqueue(request);
  }

  /**
   * Clears the cookie so the login request carries no old one, and queues set_protocol before the
   * login. It stores the credentials statically for later recover requests. Returns the queued
   * table.
   */
  public final Hashtable sendLogin(MasterAccount masterAccount)
  {
    cookie = null;
    setProtocol(2);
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_login");
    request.put("e_user", masterAccount.getUser());
    request.put("e_password", masterAccount.getPassword());
    request.put("e_version", "J2ME2");
    // Invisible accounts log in as HDN, others as NLN.
    request.put("e_status", masterAccount.isInvisible() ? "HDN" : "NLN");
    request.put("e_device", device);
    request.put("e_network", "MASTER");
    request.put("e_service", Network.getMasterService());
    request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    request.put("e_operator", operator);
    request.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    String phoneUuid = appModel.getSettings().getPhoneUuid();
    if (phoneUuid != null)
    {
      request.put("e_phone_uuid", phoneUuid);
    }
    synchronized (this) {
      user = masterAccount.getUser();
      password = masterAccount.getPassword();
      network = "MASTER";
    }
    enqueue(request);
    return request;
  }

  public final void sendLoginNetwork(Account account, Status status)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_login_network");
    request.put("e_status", status.getCode());
    request.put("e_user", account.getUser());
    request.put("e_service", account.getNetwork().toString().toUpperCase());
    request.put("e_version", "J2ME2");
    request.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    request.put("e_network", "MASTER");

    enqueue(request);
  }

  public final void sendRequestSurvey(MasterAccount masterAccount)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "request_survey");
    request.put("e_version", "J2ME2");
    request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    request.put("e_device", device);
    // The locale is sent with '-' in place of '_', so en_GB becomes en-GB.
    request.put("e_locale", appModel.getSettings().getLocale().replace('_', '-'));
    request.put("e_hash", masterAccount.getHash());
    request.put("e_network", "MASTER");
    enqueue(request);
  }

  public final Hashtable sendNetworkSupport()
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "network_support");
    request.put("e_version", "J2ME2");
    request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    request.put("e_device", device);
    request.put("e_network", "MASTER");
    enqueue(request);
    return request;
  }

  public final Hashtable sendRequestDyk()
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "request_dyk");
    request.put("e_version", "J2ME2");
    request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    request.put("e_locale", appModel.getSettings().getLocale().replace('_', '-'));
    enqueue(request);
    return request;
  }

  public final void sendNetworkLogout(Account account)
  {
    // Skipped for disabled accounts and for accounts with no hash or an empty one.
    if ((account.isEnabled()) && (account.getHash() != null) && (!account.getHash().equals("")))
    {
      Hashtable request = new Hashtable();
      request.put("e_action", "logout");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      enqueue(request);
    }
  }

  public final void sendLogout()
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "logout");
    request.put("e_network", "MASTER");
    enqueue(request);
  }

  public final void sendFeatureLog(MasterAccount masterAccount, String log)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "feature_log");
    request.put("e_log", log);
    request.put("e_version", "J2ME2");
    request.put("e_network", "MASTER");
    request.put("e_hash", masterAccount.getHash());
    enqueue(request);
  }

  public final Hashtable sendAvailability(String userName)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_availability");
    request.put("e_network", "MASTER");
    request.put("e_user", userName);
    enqueue(request);
    return request;
  }

  /**
   * Like sendLogin, it queues set_protocol first and keeps the credentials for recover, but it
   * leaves the cookie as it is. The account is marked new at once, before the server replies.
   */
  public final Hashtable sendCreateAccount(MasterAccount masterAccount)
  {
    setProtocol(2);
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_create");
    request.put("e_user", masterAccount.getUser());
    request.put("e_password", masterAccount.getPassword());
    request.put("e_network", "MASTER");
    request.put("e_email", masterAccount.getEmail());
    request.put("e_gender", String.valueOf(masterAccount.getGender()));
    request.put("e_dob", masterAccount.getBirthDate());
    request.put("e_terms", "true");
    request.put("e_newsletter", masterAccount.wantsNewsletter() ? "true" : "false");
    request.put("e_operator", operator);
    request.put("e_version", "J2ME2");
    request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    request.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    String phoneUuid = appModel.getSettings().getPhoneUuid();
    if (phoneUuid != null)
    {
      request.put("e_phone_uuid", phoneUuid);
    }
    synchronized (this) {
      user = masterAccount.getUser();
      password = masterAccount.getPassword();
      network = "MASTER";
    }
    enqueue(request);

    masterAccount.setNew(true);

    return request;
  }

  public final void sendAddLogin(Account account, MasterAccount masterAccount)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_add_login");
    request.put("e_network", "MASTER");
    request.put("e_user", account.getUser());
    request.put("e_password", account.getPassword());
    request.put("e_service", account.getNetwork().toString().toUpperCase());
    request.put("e_initial", account.getInitialStatus().getCode());
    request.put("e_signin", "true");
    request.put("e_version", "J2ME2");
    request.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    request.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
    request.put("e_hash", masterAccount.getHash());
    enqueue(request);

    // The account is added to the app model right after queueing, without waiting for the server's
    // answer.
    appModel.addAccount(account.getKey(), account.getUser(), account);
  }

  public final void sendUpdateLogin(Account account, MasterAccount masterAccount, String newUser)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_update_login");
    request.put("e_network", "MASTER");
    request.put("e_user", account.getUser());
    // e_newuser is sent only when a new name is given, and e_password only when the stored
    // password is non-empty.
    if (newUser != null)
    {
      request.put("e_newuser", newUser);
    }
    if ((account.getPassword() != null) && (!account.getPassword().equals("")))
    {
      request.put("e_password", account.getPassword());
    }
    request.put("e_service", account.getNetwork().toString().toUpperCase());
    request.put("e_signin", account.isSignInEnabled() ? "true" : "false");
    request.put("e_hash", masterAccount.getHash());
    enqueue(request);
  }

  public final void sendUpdateProfile(MasterAccount masterAccount, boolean emailChanged, boolean passwordChanged, boolean newsletterChanged)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_update_profile");
    request.put("e_network", "MASTER");
    // Only changed fields are sent, and an email change with a null email sends no e_email.
    if (passwordChanged)
    {
      request.put("e_password", masterAccount.getPassword());
    }
    if ((emailChanged) && (masterAccount.getEmail() != null))
    {
      request.put("e_email", masterAccount.getEmail());
    }
    if (newsletterChanged)
    {
      request.put("e_newsletter", masterAccount.wantsNewsletter() ? "true" : "false");
    }

    enqueue(request);
  }

  public final void sendRemoveLogin(Account account)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_remove_login");
    request.put("e_network", "MASTER");
    request.put("e_user", account.getUser());
    request.put("e_service", account.getNetwork().toString().toUpperCase());
    enqueue(request);
  }

  public final Hashtable sendRetrievePassword(String userName)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_retrieve_password");
    request.put("e_network", "MASTER");
    request.put("e_user", userName);
    enqueue(request);
    return request;
  }

  public final void sendGetProfile()
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "ea_get_profile");
    request.put("e_network", "MASTER");
    enqueue(request);
  }

  public final void sendScreen(Account account, String screen)
  {
    // Null or empty screen names send nothing.
    if ((screen != null) && (screen.length() > 0))
    {
      Hashtable request = new Hashtable();
      request.put("e_action", "screen");
      request.put("e_screen", screen);
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      enqueue(request);
    }
  }

  public final void sendSaveProfile(MasterAccount masterAccount, String profile)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "save_profile");
    request.put("e_profile", profile);
    request.put("e_network", "MASTER");
    request.put("e_hash", masterAccount.getHash());
    enqueue(request);
  }

  public final void sendStatus(MasterAccount masterAccount)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "status");
    request.put("e_status", masterAccount.getStatus().getCode());
    request.put("e_message", masterAccount.getStatusMessage(false));
    request.put("e_network", "MASTER");
    request.put("e_hash", masterAccount.getHash());
    enqueue(request);
  }

  public final void sendStatusMessage(Account account, Status status, String message)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "status");
    request.put("e_status", status.getCode());
    request.put("e_network", account.getNetwork().toString().toUpperCase());
    request.put("e_hash", account.getHash());
    // An offline status sends an empty message; e_busy is true only for the status whose key is
    // status_busy.
    request.put("e_message", status == Status.OFFLINE ? "" : message);

    request.put("e_busy", status.getKey().equals("status_busy") ? "true" : "false");

    enqueue(request);
  }

  public final void sendInviteContact(Account account, String room, String invitee, String message)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "invite_contact");
    request.put("e_user", invitee);
    request.put("e_room", room);
    request.put("e_message", message);
    request.put("e_hash", account.getHash());
    request.put("e_network", account.getNetwork().toString().toUpperCase());
    enqueue(request);
  }

  public final void sendAddContact(Account account, String contactUser, String group)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "add_contact");
    request.put("e_user", contactUser);
    request.put("e_group", group);
    request.put("e_hash", account.getHash());
    request.put("e_network", account.getNetwork().toString().toUpperCase());
    enqueue(request);
  }

  public final void sendDeleteContact(Contact contact)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "delete_contact");
    request.put("e_user", contact.getUser());
    request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
    request.put("e_hash", contact.getAccount().getHash());
    enqueue(request);
  }

  public final void sendAcceptContact(Account account, String contactUser, boolean accept)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "accept_contact");
    request.put("e_user", contactUser);
    // e_add and e_block are set as opposites: accepting adds the contact, refusing blocks it.
    request.put("e_add", accept ? "true" : "false");
    request.put("e_block", accept ? "false" : "true");
    request.put("e_network", account.getNetwork().toString().toUpperCase());
    request.put("e_hash", account.getHash());
    enqueue(request);
  }

  public final void sendBlockContact(Contact contact)
  {
    Hashtable request = new Hashtable();
    // The action follows the contact's current blocked flag, so the flag must be updated before
    // calling.
    request.put("e_action", contact.isBlocked() ? "block_contact" : "unblock_contact");
    request.put("e_user", contact.getUser());
    request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
    request.put("e_hash", contact.getAccount().getHash());
    enqueue(request);
  }

  public final void sendBuzz(Conversation conversation)
  {
    Hashtable request = new Hashtable();
    // A conversation with an id is a room, addressed by e_room; one without an id is addressed to
    // its partner. sendRoomMessage and sendLeaveRoom follow the same rule.
    if (conversation.getId() != null)
    {
      request.put("e_action", "buzz_room");
      request.put("e_room", conversation.getId());
    }
    else
    {
      request.put("e_action", "buzz");
      request.put("e_user", conversation.getPartner());
    }
    request.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());

    request.put("e_hash", conversation.getAccount().getHash());
    enqueue(request);
  }

  public final void sendRequestPicture(Contact contact)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "request_picture");
    request.put("e_user", contact.getUser());
    request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
    request.put("e_hash", contact.getAccount().getHash());
    enqueue(request);
  }

  public final void sendGetBanner(int width, int height, String format, int type, int area)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "get_banner");
    request.put("e_width", String.valueOf(width));
    request.put("e_height", String.valueOf(height));
    request.put("e_format", format);
    request.put("e_version", "J2ME2");
    request.put("e_operator", operator);
    request.put("e_device", device);

    // e_area is added only for area 1, and e_type only for a non-zero type.
    if (area == 1)
    {
      request.put("e_area", "LOGOUT");
    }

    if (type != 0)
    {
      request.put("e_type", String.valueOf(type));
    }

    enqueue(request);
  }

  public final void sendPicture(byte[] picture)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "set_picture");
    request.put("e_network", "MASTER");

    // The picture bytes travel as Base64 text in e_data.
    picture = Base64.encode(picture);
    request.put("e_data", new String(picture));
    enqueue(request);
  }

  public final void sendFile(byte[] data, Contact contact, UploadProgress progress)
  {
    // The progress listener is set before queueing, so the sender writes e_data in chunks with
    // progress reports.
    synchronized (this) {
      uploadProgress = progress;
    }

    data = Base64.encode(data);

    Hashtable request = new Hashtable();
    request.put("e_action", "send_file");
    request.put("e_file", "image.jpg");
    request.put("e_user", contact.getUser());
    request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
    request.put("e_hash", contact.getAccount().getHash());
    // e_length is the length of the Base64 text, not of the raw file bytes.
    request.put("e_length", String.valueOf(data.length));
    request.put("e_data", new String(data));
    enqueue(request);
  }

  public final void sendRetrieveFile(String url, String userName, int maxSize, String format)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "retrieve_file");
    request.put("e_url", url);
    request.put("e_user", userName);
    request.put("e_max", String.valueOf(maxSize));
    request.put("e_format", format);
    request.put("e_network", "MASTER");
    enqueue(request);
  }

  public final void sendProxy(String url)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "proxy");
    request.put("e_url", url);
    request.put("e_data", "");
    enqueue(request);
  }

  public final void sendRoomMessage(Conversation conversation, String message)
  {
    Hashtable request = new Hashtable();
    if (conversation.getId() != null)
    {
      request.put("e_action", "send_message_room");
      request.put("e_room", conversation.getId());
    }
    else
    {
      request.put("e_action", "send_message");
      request.put("e_user", conversation.getPartner());
    }
    request.put("e_message", message);
    request.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());
    request.put("e_hash", conversation.getAccount().getHash());
    enqueue(request);
  }

  public final void sendMessage(Contact contact, String message)
  {
    Hashtable request = new Hashtable();
    request.put("e_action", "send_message");
    request.put("e_user", contact.getUser());
    request.put("e_message", message);
    request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
    request.put("e_hash", contact.getAccount().getHash());
    enqueue(request);
  }

  public final void sendLeaveRoom(Conversation conversation)
  {
    Hashtable request = new Hashtable();
    if (conversation.getId() != null)
    {
      request.put("e_action", "leave_room");
      request.put("e_room", conversation.getId());
    }
    else
    {
      request.put("e_action", "leave");
      request.put("e_user", conversation.getPartner());
    }
    request.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());
    request.put("e_hash", conversation.getAccount().getHash());
    enqueue(request);
  }

  public final void sendAcceptInvitation(Account account, String room)
  {
    Hashtable request = new Hashtable();
    request.put("e_room", room);
    request.put("e_action", "accept_invitation");
    request.put("e_network", account.getNetwork().toString().toUpperCase());
    request.put("e_hash", account.getHash());
    enqueue(request);
  }

  public final void sendDeclineInvitation(Account account, String room)
  {
    Hashtable request = new Hashtable();
    request.put("e_room", room);
    request.put("e_action", "decline_invitation");
    request.put("e_network", account.getNetwork().toString().toUpperCase());
    request.put("e_hash", account.getHash());
    request.put("e_message", "Declined.");
    enqueue(request);
  }

  /**
   * Parses a pushed event line of five colon-separated fields: a numeric code, a server time, two
   * text fields, and ';'-separated key=value pairs whose values are URL-decoded, with backquotes
   * turned into apostrophes. Lines with other than exactly four colons are ignored. Example:
   * "7:100:a:b:k=v;x=1;" plus one trailing character gives code 7, time 100 and params {k=v, x=1}.
   * The time is stored and the poll back-off reset before the listener sees the event.
   */
  public final void handleServerLine(String line)
  {
    if (line == null) {
      return;
    }
    listener.onDataReceived();
    int colons = 0;
    for (int i = 0; i < line.length(); i++)
    {
      if (line.charAt(i) == ':') {
        colons++;
      }
    }
    if (colons != 4) {
      return;
    }
    String[] fields = new String[5];
    int start = 0;
    for (int index = 0; index < 5; index++)
    {
      int end = line.indexOf(':', start);
      if (end < 0) {
        // No colon follows the last field, so it ends one character before the line end, dropping
        // the line's final character.
        end = line.length() - 1;
      }
      // Two adjacent colons give an empty field rather than null.
      fields[index] = (start < end ? line.substring(start, end) : "");
      start = end + 1;
    }
    params.clear();
    int end;
    // Parsing stops once fewer than three characters remain, so a trailing ';' is not read as a
    // pair.
    for (int pos = 0; pos < fields[4].length() - 2; pos = end + 1)
    {
      end = fields[4].indexOf(';', pos);
      if (end < 0) {
        end = fields[4].length();
      }
      int separator = fields[4].indexOf('=', pos);
      String key = fields[4].substring(pos, separator);
      String encoded = separator < end ? fields[4].substring(separator + 1, end) : "";
      params.put(key, urlDecode(encoded).replace('`', '\''));
    }

    synchronized (this)
    {
      // serverTime is replaced on every event line, unlike responses, which set it only once.
      serverTime = fields[1];
      pollTimeout = 2000;
    }

    listener.onServerEvent(Integer.parseInt(fields[0]), fields[2], fields[3], params);
  }

  /**
   * Appends a request and wakes the worker; returns false once the session is stopped. While
   * reconnecting, any request other than ping, logout or typing reports a lost connection and
   * marks the session backlogged, so the next successful send reports the reconnect.
   */
  public final boolean enqueue(Hashtable request)
  {
    if ((getRetryCount() > 0) && (!((String)request.get("e_action")).equals("ping")) && (!((String)request.get("e_action")).equals("logout")) && (!((String)request.get("e_action")).equals("typing")))
    {
      listener.onConnectionLost();

      synchronized (this) {
        backlogged = true;
      }
    }
    synchronized (requestQueue) {
      if (!stopped)
      {
        requestQueue.addLast(request);
        requestQueue.notifyAll();
        return true;
      }
    }
    return false;
  }

  /**
   * Stops the session. With discardQueue false, the poll loop still sends what is queued before
   * ending; with true, it ends at its next check.
   */
  public final void shutdown(boolean discardQueue)
  {
    synchronized (requestQueue) {
      if (discardQueue)
      {
        requestQueue.clear();
      }
      stopped = true;
      requestQueue.notifyAll();
    }
  }

  /**
   * Drops queued requests without stopping the session; the notify wakes a waiting poll loop.
   */
  public final void clearQueue()
  {
    synchronized (requestQueue) {
      requestQueue.clear();
      requestQueue.notifyAll();
    }
  }

  /**
   * Returns the request the poll loop will send next, without removing it.
   */
  public final Hashtable nextRequest() {
    synchronized (requestQueue) {
      return (Hashtable)requestQueue.peekFirst();
    }
  }

  /**
   * Stops the socket reader, closes the output stream and connection while ignoring close errors,
   * and clears connected. The HTTP connection is not touched here, since postHttp closes its own.
   */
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
    catch (IOException e) {
    }
    socketOut = null;
    try {
      if (socket != null) {
        socket.close();
      }
    }
    catch (IOException e) {
    }
    socket = null;

    connected = false;
  }

  /**
   * Turns + into a space and %XX escapes into bytes, then reassembles UTF-8 sequences into chars.
   * Example: %C3%A9 gives 0xC3, which starts a two-byte sequence holding 0x03, then 0xA9, which
   * adds 0x29, for (3<<6)|0x29 = 0xE9, the char é.
   */
  public static final String urlDecode(String text) {
    StringBuffer result = new StringBuffer();
    int length = text.length();
    int codePoint = 0;
    int pending = -1;
    for (int i = 0; i < length; i++) {
      int octet;
      switch (octet = text.charAt(i)) {
      case '+':
    	  octet = 32;
    	  break;
      case '%':
    	  i++;
    	  char c = text.charAt(i);
    	  // Hex digits are read in either case; a '%' needs two following characters or charAt
    	  // throws.
    	  int high = (Character.isDigit(c) ? c - '0' : 10 + Character.toLowerCase(c) - 97) & 0xF;
    	  i++;
    	  c = text.charAt(i);
    	  int low = (Character.isDigit(c) ? c - '0' : 10 + Character.toLowerCase(c) - 97) & 0xF;
    	  octet = high << 4 | low & 0xF;
      }

      // Reassemble UTF-8 multi-byte sequences
      if ((octet & 0xC0) == 128)
      {
        // Each continuation byte adds six bits, and the char is emitted when the last expected
        // byte arrives.
        codePoint = codePoint << 6 | octet & 0x3F;
        if (--pending == 0)
          result.append((char)codePoint);
      }
      else if ((octet & 0x80) == 0)
      {
        result.append((char)octet);
      }
      else if ((octet & 0xE0) == 192)
      {
        // The lead byte sets how many continuation bytes follow: 110xxxxx expects 1, 1110xxxx 2,
        // and 11110xxx 3.
        codePoint = octet & 0x1F;
        pending = 1;
      }
      else if ((octet & 0xF0) == 224)
      {
        codePoint = octet & 0xF;
        pending = 2;
      }
      else if ((octet & 0xF8) == 240)
      {
        codePoint = octet & 0x7;
        pending = 3;
      }
      else if ((octet & 0xFC) == 248)
      {
        codePoint = octet & 0x3;
        pending = 4;
      }
      else
      {
        codePoint = octet & 0x1;
        pending = 5;
      }

    }

    return result.toString();
  }

  /**
   * Replaces &quot; &amp; &lt; &gt; and &apos; in place. The '&' position takes the decoded
   * character and the rest of the entity is deleted, with removed tracking how far result has
   * shrunk relative to text. Example: a&lt;b gives start 1 and end 4; index 1 becomes '<', indexes
   * 2 to 4 are deleted, removed becomes 3, and the result is a<b. An '&' with no later ';' ends
   * the scan.
   */
  public static final String unescapeXml(String text)
  {
    StringBuffer result = new StringBuffer(text);
    int start = 0; int end = 0;
    int removed = 0;
    while ((start = text.indexOf('&', end)) != -1)
    {
      end = text.indexOf(';', start);
      if (end == -1) break;
      String entity = text.substring(start, end);
      if (entity.equals("&quot"))
        result.setCharAt(start - removed, '"');
      else if (entity.equals("&amp"))
        result.setCharAt(start - removed, '&');
      else if (entity.equals("&lt"))
        result.setCharAt(start - removed, '<');
      else if (entity.equals("&gt"))
        result.setCharAt(start - removed, '>');
      else if (entity.equals("&apos"))
        result.setCharAt(start - removed, '\'');
      result.delete(start + 1 - removed, end + 1 - removed);
      removed += end - start;
    }
    return result.toString();
  }

  /**
   * Encodes text for form bodies. Letters, digits and -_.!~*'() pass through, a space becomes +,
   * other ASCII becomes %XX, and chars above 127 become two or three UTF-8 bytes. Example: é
   * (0xE9) gives 0xC0|3 = 0xC3 and 0x80|0x29 = 0xA9, so %C3%A9.
   */
  static String urlEncode(String text)
  {
    StringBuffer result = new StringBuffer();
    int length = text.length();
    for (int i = 0; i < length; i++) {
      int ch = text.charAt(i);
      if (('A' <= ch) && (ch <= 'Z'))
        result.append((char)ch);
      else if (('a' <= ch) && (ch <= 'z'))
        result.append((char)ch);
      else if (('0' <= ch) && (ch <= '9'))
        result.append((char)ch);
      else if (ch == 32)
        result.append('+');
      else if ((ch == 45) || (ch == 95) || (ch == 46) || (ch == 33) || (ch == 126) || (ch == 42) || (ch == 39) || (ch == 40) || (ch == 41))
        result.append((char)ch);
      else if (ch <= 127)
      {
        appendHex(result, ch);
      } else {
        if (ch <= 2047)
        {
          appendHex(result, 0xC0 | ch >> 6);
          appendHex(result, 0x80 | ch & 0x3F);
        }
        else
        {
          appendHex(result, 0xE0 | ch >> 12);
          appendHex(result, 0x80 | ch >> 6 & 0x3F);
          appendHex(result, 0x80 | ch & 0x3F);
        }
      }
    }
    return result.toString();
  }

  /**
   * Appends '%' and two upper-case hex digits of the low byte; for example, 10 gives %0A and 200
   * gives %C8.
   */
  private static void appendHex(StringBuffer buffer, int value)
  {
    buffer.append('%');
    int digit = value >> 4 & 0xF;
    buffer.append((char)(digit < 10 ? digit + 48 : digit + 65 - 10));
    digit = value & 0xF;
    buffer.append((char)(digit < 10 ? digit + 48 : digit + 65 - 10));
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

  /**
   * Takes effect at the poll loop's next pass, so a send already under way is not interrupted.
   */
  public final synchronized void setSuspended(boolean value) {
    suspended = value;
  }

  private synchronized void setRetryCount(int count) {
    retryCount = count;
  }

  private synchronized int getRetryCount() {
    return retryCount;
  }

  private synchronized long getLastActivity() {
    return lastActivity;
  }

  private synchronized void setLastActivity(long time) {
    lastActivity = time;
  }

  public final String getHost() {
    return host;
  }

  public final String getPort() {
    return port;
  }

  /**
   * Builds the two check addresses when the class loads, calling ServerConfig.getServerAddress
   * with false for the HTTP one and true for the socket one.
   */
  static
  {
    CalraRel.classLoaded("i");
    cache = null;
    serverConfig = ServerConfig.getInstance();
    httpUrl = new StringBuffer().append("http://").append(serverConfig.getServerAddress(false)).toString();
    socketUrl = new StringBuffer().append("socket://").append(serverConfig.getServerAddress(true)).toString();
  }

  /**
   * Repeats the static initializer's steps, recomputing both check addresses from the current
   * ServerConfig.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("i");
    cache = null;
    serverConfig = ServerConfig.getInstance();
    httpUrl = new StringBuffer().append("http://").append(serverConfig.getServerAddress(false)).toString();
    socketUrl = new StringBuffer().append("socket://").append(serverConfig.getServerAddress(true)).toString();
  }

  /**
   * Clears the static credentials and hash, so scheduleReconnect queues no recover request until
   * the next login or account creation stores new ones.
   */
  public static void staticSuperCleaningRoutine()
  {
    cache = null;
    user = null;
    password = null;
    network = null;
    hash = null;
  }
}
