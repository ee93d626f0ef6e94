/*
 * Runs a background service that bridges a page or script on the same device to native features
 * through a WebSocket server on the loopback interface. Each incoming text frame is a JSON object
 * whose "signal" picks an action: an HTTP GET, a file upload or download, a lookup or write in a
 * local SQLite key/value table, a Socket.IO request to a remote server, or a broadcast to a helper
 * component that holds HELPER_PERMISSION. Results come back either by replying on the same
 * connection, with fields added to the request's "value" object, or by pushing to every open
 * WebSocket connection through sendtoall. Socket.IO events, connectivity changes, transfer
 * progress and helper broadcasts are all sent to clients through sendtoall as well. onCreate only
 * builds the server; onStart starts it, opens the database and registers both receivers, and
 * onDestroy undoes these steps.
 */
package com.lin.app.lshop;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collection;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state: abig_socket_state tracks the Socket.IO link, servicehash maps a client-supplied
 * session id to a running upload or download Future, and lin_db holds the cache table; all of
 * these are used by the WebSocket handler, the receivers and the Ion callbacks.
 */
public class LshopService extends Service {
	/**
	 * Holds the current Socket.IO client; each call to abig_socket_client_connect replaces it, and
	 * it stays null until the first connect attempt.
	 */
	public static SocketIO iosocket = null;
	/**
	 * Static, so every instance shares one server; it is created in onCreate and started in
	 * onStart.
	 */
	static WebSocketServer abigServer; 
	/**
	 * Built once when the class loads: "abig_" followed by 15 random decimal digits.
	 */
	public static String abig_random_client_id = abig_randomString(15);
	/**
	 * Required both of receivers of this service's "lin.apps.helper" broadcasts and of senders to
	 * the ReceiveBroadCast2 registered in onStart.
	 */
	public static final String HELPER_PERMISSION = "com.lin.app.lshop.permission.HELPER";
	
	
	
	
	/**
	 * Opened in lin_createdb during onStart; the abig_db_* methods use it and expect that to have
	 * happened.
	 */
	public SQLiteDatabase lin_db; //数据库
	public ConnectionReceiver connectionReceiver; //网络监听器
	/**
	 * Holds one of "disconnect", "connecting", "connect" or "error". Reconnects start only from
	 * "disconnect", so a link in "connecting" or "error" is not restarted by requestdata,
	 * reconnect or ConnectionReceiver.
	 */
	public volatile String abig_socket_state = "disconnect"; //socket连接状态
	public ReceiveBroadCast2 linhelperlistener; 
	/**
	 * Keys are signalSessionId values from clients and values are Ion Futures. Entries are added
	 * when a transfer starts and removed when it completes or is cancelled.
	 */
	public JSONObject servicehash = new JSONObject();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service; they cannot bind to it.
		return null;
	}

	public void onCreate() {
		try {
			// Turns on the WebSocket library's debug output.
			WebSocketImpl.DEBUG = true;
			abigServer = new WebSocketServer( new InetSocketAddress( "127.0.0.1", 9088 ) ) {
				@Override
				public void onOpen( WebSocket conn, ClientHandshake handshake ) {
				}
				@Override
				public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
				}
				@Override
				public void onMessage( WebSocket conn, String message ) {
					try {
						 JSONObject dataobj = new JSONObject(message);
						 // get throws JSONException when "signal" is absent; the outer catch at
						 // the end of this method handles it and nothing is sent.
						 String signal = dataobj.get("signal").toString();
						 if(signal.equals("geturl")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 String link = value.get("url").toString(); 
								 // Blocks this server thread until the whole GET finishes. The
								 // reply is the request object with value.content added; when the
								 // GET returns null, JSONObject.put with a null value drops the
								 // key, so the reply has no "content".
								 String result = abig_executeHttpGet(link);
								 value.put("content", result); 
								 conn.send(dataobj.toString());
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						 } else if(signal.equals("upload_file")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 String filepath = value.get("filepath").toString(); 
								 String actionUrl = value.get("actionUrl").toString();
								 
								 JSONObject lininfo = dataobj.getJSONObject("lininfo");
								 String signalSessionId = lininfo.get("signalSessionId").toString();
								 
								 // A path starting with "/lshop_d" is read as relative to external
								 // storage, so "/lshop_d/a.jpg" becomes the storage root plus that
								 // path. Any other path is used as given; uploadFile then rejects
								 // paths outside external storage. A filepath shorter than 8
								 // characters makes substring throw, which the catch below
								 // handles.
								 if(filepath.substring(0, 8).equals("/lshop_d")) {
									 uploadFile(Environment.getExternalStorageDirectory().toString() + filepath, actionUrl, signalSessionId);
								 } else {
									 uploadFile(filepath, actionUrl, signalSessionId);
								 }
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }  else if(signal.equals("download_file")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 File storageDir = Environment.getExternalStorageDirectory();
								 // dirpath from the client is appended to the storage root with no
								 // separator added, and the filename is appended to dirpath the
								 // same way, so the client's dirpath must begin and end with a
								 // separator to produce a normal path.
								 String dirpath = storageDir.toString() + value.get("dirpath").toString();  
								 String filename = value.get("filename").toString(); 
								 String actionurl = value.get("actionUrl").toString();
								 
								 JSONObject lininfo = dataobj.getJSONObject("lininfo");
								 String signalSessionId = lininfo.get("signalSessionId").toString();
								 // Both the folder and the final file path must resolve inside
								 // external storage after canonicalization; otherwise the request
								 // is dropped without any reply or callback.
								 if(isWithinDir(storageDir, new File(dirpath)) && isWithinDir(storageDir, new File(dirpath + filename))) {
									 abig_download_file(dirpath, filename, actionurl, signalSessionId);
								 }
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }   else if(signal.equals("stream_file_wait")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 String streamid = value.get("streamid").toString();
								 // This call can block the server thread until another client
								 // sends stream_file_notify for the same id, so no other frame is
								 // handled while it waits.
								 boolean result = abig_stream_file_wait(streamid);
								 value.put("result", result); 
								 conn.send(dataobj.toString());
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }   else if(signal.equals("stream_file_notify")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 String streamid = value.get("streamid").toString();
								 boolean result = abig_stream_file_notify(streamid);
								 value.put("result", result); 
								 conn.send(dataobj.toString());
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }   else if(signal.equals("stream_file_cancel")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 String streamid = value.get("streamid").toString();
								 boolean result = abig_stream_file_cancel(streamid);
								 value.put("result", result); 
								 conn.send(dataobj.toString());
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }    else if(signal.equals("show_state_text")) {
							  try {
								 // Passes the whole request on to the helper component unchanged;
								 // only receivers holding HELPER_PERMISSION get it. The same
								 // pattern is used by the other forwarding branches below.
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }  else if(signal.equals("helper_select_image")) {
							  try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }  else if(signal.equals("helper_capture_image")) {
							  try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }   else if(signal.equals("socketstate")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 // Answers with the current state string, one of the four values
								 // listed at abig_socket_state.
								 value.put("state", abig_socket_state);
								 conn.send(dataobj.toString());
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }  else if(signal.equals("requestdata")) {
							 try { 
								// With no network, the request is dropped silently. When the state
								// is "disconnect", a new connection is started first and the
								// message is emitted on the new client at once, before onConnect
								// has run.
								if(isNetworkConnected(getBaseContext())) {
									if(abig_socket_state.equals("disconnect")) {
										abig_show_text("try to reconnect now3.");
										abig_socket_client_connect();
									}
									JSONObject value = dataobj.getJSONObject("value");
									JSONObject msg = value.getJSONObject("msg");
									iosocket.emit("message", msg);
								}
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 }  else if(signal.equals("reconnect")) {
							 try { 
								if(isNetworkConnected(getBaseContext())) {
									 if(abig_socket_state.equals("disconnect")) {
										 abig_show_text("try to reconnect now3.");
										 abig_socket_client_connect();
									 }
								 }
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						 } else if(signal.equals("quit_app")) {
							 try { 
								 // Unlike the forwarding branches, this sends a new message that
								 // names only the signal and an "onBackPressed" action, leaving
								 // out all fields from the request.
								 Intent mIntent = new Intent("lin.apps.helper");
								 
								 JSONObject msg = new JSONObject();
								 try {
									 msg.put("signal", "quit_app");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 JSONObject value = new JSONObject();
								 try {
									 value.put("action", "onBackPressed");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 try {
									 msg.put("value", value);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 mIntent.putExtra("data", msg.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						} else if(signal.equals("lin_share")) {
							 try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						} else if(signal.equals("lin_login_qq")) {
							 try {
								 // Only the session id is taken from the request; the helper
								 // receives a new message carrying it under value.signalSessionId.
								 JSONObject lininfo = dataobj.getJSONObject("lininfo");
								 String signalSessionId = lininfo.get("signalSessionId").toString();
								 Intent mIntent = new Intent("lin.apps.helper");
								 JSONObject msg = new JSONObject();
								 try {
									 msg.put("signal", "lin_login_qq");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 JSONObject value = new JSONObject();
								 try {
									 value.put("signalSessionId", signalSessionId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 try {
									 msg.put("value", value);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 mIntent.putExtra("data", msg.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						} else if(signal.equals("lin_login_weibo")) {
							 try {
								 JSONObject lininfo = dataobj.getJSONObject("lininfo");
								 String signalSessionId = lininfo.get("signalSessionId").toString();
								 Intent mIntent = new Intent("lin.apps.helper");
								 JSONObject msg = new JSONObject();
								 try {
									 msg.put("signal", "lin_login_weibo");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 JSONObject value = new JSONObject();
								 try {
									 value.put("signalSessionId", signalSessionId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 try {
									 msg.put("value", value);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 mIntent.putExtra("data", msg.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						} else if(signal.equals("lin_sms")) {
							 try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						}   else if(signal.equals("lin_sms_code")) {
							 try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						}  else if(signal.equals("lin_verifySmsCode")) {
							 try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						}  else if(signal.equals("lin_pay")) {
							 try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						}  else if(signal.equals("lin_orderQuery")) {
							 try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						} else if(signal.equals("lin_forceUpdate")) {
							 try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 mIntent.putExtra("data", dataobj.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 }
						} else if(signal.equals("lin_hotline_qq")) {
							 try {
								 Intent mIntent = new Intent("lin.apps.helper");
								 
								 JSONObject msg = new JSONObject();
								 try {
									 msg.put("signal", "lin_hotline_qq");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 JSONObject value = new JSONObject();
								 try {
									 value.put("action", "lin_hotline_qq");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 try {
									 msg.put("value", value);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								 mIntent.putExtra("data", msg.toString());
								 sendBroadcast(mIntent, HELPER_PERMISSION); 
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						} else if(signal.equals("lin_db_replace")) {
							 try {
								 // Overwrites any existing row with the same name, because
								 // abig_db_replace uses SQLite REPLACE on the primary key.
								 JSONObject value = dataobj.getJSONObject("value");
								 String name = value.get("name").toString();
								 String content = value.get("content").toString();
								 abig_db_replace(name, content);
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						} else if(signal.equals("lin_db_insert")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 String name = value.get("name").toString();
								 String content = value.get("content").toString();
								 // An insert whose name already exists adds nothing, since name is
								 // the primary key; use lin_db_replace to overwrite.
								 abig_db_insert(name, content);
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						} else if(signal.equals("lin_db_delete")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 String name = value.get("name").toString();
								 abig_db_delete(name);
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						} else if(signal.equals("lin_db_select")) {
							 try {
								 JSONObject value = dataobj.getJSONObject("value");
								 String name = value.get("name").toString();
								 JSONObject result = abig_db_select(name);
								 // The result is an empty object when no row matches, so a client
								 // sees value.result = {} rather than an error.
								 value.put("result", result); 
								 conn.send(dataobj.toString());
							 } catch(Exception ex) {
								 ex.printStackTrace();
							 } 
						}
						
						
					}  catch (JSONException e1) {
						e1.printStackTrace();
					}
				
				}
				@Override
				public void onError( WebSocket conn, Exception ex ) {
					
				}
			};
			
		} catch (Exception e) {
			
		}
	} 

	public void onDestroy() {
		try {  
			// Stops the server first so no new frames arrive while the database closes. Because
			// all four steps share one try, a failure in an earlier step skips the later ones.
			abigServer.stop();
			lin_closedb();
			unregisterReceiver(linhelperlistener); 
			unregisterReceiver(connectionReceiver); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onStart(Intent intent, int startid) {
		try {
			// Starts the listener threads. The database is opened right after, so a frame that
			// arrives very early may find lin_db still null; the affected branch catches the
			// error.
			abigServer.start();
			lin_createdb();
			
			linhelperlistener = new ReceiveBroadCast2();
			IntentFilter linhelperlistenerfilter = new IntentFilter();
			linhelperlistenerfilter.addAction("lin.apps.helper");
			// The permission argument means only senders holding HELPER_PERMISSION can deliver
			// "lin.apps.helper" broadcasts to this receiver.
			registerReceiver(linhelperlistener, linhelperlistenerfilter, HELPER_PERMISSION, null);  
			
			IntentFilter intentFilter_network = new IntentFilter();  
	        intentFilter_network.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
			connectionReceiver = new ConnectionReceiver();
			// Connectivity broadcasts drive reconnects and network_state messages; see
			// ConnectionReceiver.
			registerReceiver(connectionReceiver,intentFilter_network);
			
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void lin_createdb() { 
		try { 
			// The database is private to the app. The table keeps one text value for each name,
			// since name is the primary key.
			lin_db = openOrCreateDatabase("lindata.db", MODE_PRIVATE,null);
			lin_db.execSQL("create table if not exists appcache (name varchar(128) primary key,value text)");  
		} catch(Exception ex) {
			abig_show_text("lin_createdb error:" + ex.getMessage().toString());
		}
	}
	
	public void lin_closedb() {
		try {  
			lin_db.close();
		}catch(Exception ex) {
			abig_show_text("lin_closedb error:" + ex.getMessage().toString());
		}
	}
	
	public void abig_db_insert(String name, String value) {
		try {  
			abig_show_text("abig_db_insert start"); 
			ContentValues cv = new ContentValues();  
			cv.put("name", name);  
	        cv.put("value", value); 
	        // SQLiteDatabase.insert reports a primary-key conflict by returning -1 rather than
	        // throwing, so a duplicate name leaves the stored value unchanged and still shows the
	        // "end" text.
	        lin_db.insert("appcache", null, cv);
	        abig_show_text("abig_db_insert end"); 
		} catch(Exception ex) { 
			abig_show_text("abig_db_insert error:" + ex.getMessage().toString());
		}
	}
	
	public void abig_db_update(String name, String value) {
		try {  
			ContentValues cv = new ContentValues();   
	        cv.put("value", value); 
	        // Changes only the value of an existing row; if the name is absent, zero rows change
	        // and no error is shown.
	        lin_db.update("appcache", cv, "name = ?", new String[] {name});
		} catch(Exception ex) { 
			Toast.makeText(getBaseContext(), "abig_db_update error:" + ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void abig_db_replace(String name, String value) {
		try {  
			abig_show_text("abig_db_replace start"); 
			ContentValues cv = new ContentValues();  
			cv.put("name", name);  
	        cv.put("value", value); 
	        // REPLACE deletes any row with the same name and inserts the new one, so the call
	        // works for both new and existing names.
	        lin_db.replace("appcache", null, cv);
	        abig_show_text("abig_db_replace end"); 
		} catch(Exception ex) {  
			abig_show_text("abig_db_replace error:" + ex.getMessage().toString());
		}
	}
	
	public void abig_db_delete(String name) {
		try {  
	        // Deleting a name that is absent changes no rows and raises no error.
	        lin_db.delete("appcache", "name = ?", new String[] {name});
		} catch(Exception ex) { 
			Toast.makeText(getBaseContext(), "abig_db_delete error:" + ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public JSONObject abig_db_select(String name) {
		abig_show_text("abig_db_select start"); 
		JSONObject result = new JSONObject();
		try {
			// Because name is the primary key, at most one row matches; moveToNext reads it if it
			// exists. An error or no match leaves result empty, e.g. {} for an unknown name.
			Cursor c = lin_db.rawQuery("SELECT  * FROM appcache WHERE name = ?" , new String[] {name});  
	        if (c.moveToNext()) {   
	        	result.put("name", c.getString(c.getColumnIndex("name")));
	        	
	        	result.put("value", c.getString(c.getColumnIndex("value")));
	        } 
	        c.close();  
		} catch(Exception ex) { 
			abig_show_text("abig_db_select error:" + ex.getMessage().toString());
		}
		abig_show_text("abig_db_select end");
		return result;
	}
	
	public void abig_socket_client_connect() { 
		try {
			// The server URL comes from the "lshop.server" system property, with a built-in
			// default when it is unset. A new client object is created on each call; the previous
			// one is not disconnected here.
			iosocket = new SocketIO(System.getProperty("lshop.server", "http://203.0.113.10:8081/"));
			// Set before connect so that concurrent reconnect checks, which test only for
			// "disconnect", do not start a second attempt.
			abig_socket_state = "connecting";
			iosocket.connect(new IOCallback() {
				@Override
				public void onMessage(JSONObject json, IOAcknowledge ack) {
					try {
						abig_show_text("message 11");
						sendtoall(json.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
				@Override
				public void onMessage(String data, IOAcknowledge ack) { 
					abig_show_text("message 22");
					sendtoall(data);
				}
	
				@Override
				public void onError(SocketIOException socketIOException) {
					try {
						abig_show_text("onError");
						// Clients are told about the error before the link is closed. If the
						// library then calls onDisconnect, the state moves on to "disconnect" and
						// a reconnect may follow there.
						abig_socket_state = "error";
						
						JSONObject msg = new JSONObject(); 
						try {
							msg.put("signal", "socket_state");
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						JSONObject value = new JSONObject(); 
						try {
							value.put("state", "error");
							JSONObject filters = new JSONObject();
							filters.put("socket", "statechange");
							value.put("filters", filters);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						try {
							msg.put("value", value);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						sendtoall(msg.toString()); 
						
						iosocket.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
				@Override
				public void onDisconnect() {
					try {
						abig_show_text("onDisconnect");
						// The state is set to "disconnect" before the check below so that the
						// reconnect condition is met. A reconnect happens only while the device
						// reports a network.
						abig_socket_state = "disconnect";
						
						JSONObject msg = new JSONObject(); 
						try {
							msg.put("signal", "socket_state");
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						JSONObject value = new JSONObject(); 
						try {
							value.put("state", "disconnect");
							JSONObject filters = new JSONObject();
							filters.put("socket", "statechange");
							value.put("filters", filters);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						try {
							msg.put("value", value);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						sendtoall(msg.toString()); 
						 

						 // Calls abig_socket_client_connect again from inside the callback,
						 // creating a new client while the old one is tearing down.
						 if(isNetworkConnected(getBaseContext())) {
							 if(abig_socket_state.equals("disconnect")) {
	
								abig_show_text("try to reconnect now2.");
								abig_socket_client_connect();
								 
							  }
						 } 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
				@Override
				public void onConnect() {
					try {
						abig_show_text("onConnect");
						// Every state change sends a "socket_state" message with filters.socket =
						// "statechange", so clients can pick out these events.
						abig_socket_state = "connect";
						 
						JSONObject msg = new JSONObject(); 
						try {
							msg.put("signal", "socket_state");
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						JSONObject value = new JSONObject(); 
						try {
							value.put("state", "connect");
							JSONObject filters = new JSONObject();
							filters.put("socket", "statechange");
							value.put("filters", filters);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						try {
							msg.put("value", value);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						sendtoall(msg.toString()); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void on(String event, IOAcknowledge ack, Object... args) { 
					// Only the "responedata" and "message" events are relayed, and only their
					// first argument. "responedata" with no arguments is skipped; "message" reads
					// args[0] without checking the length, and the outer library decides how an
					// empty array is handled.
					if(event.equals("responedata")) {
						if(args.length > 0) {
							sendtoall(args[0].toString());
						}
					} else if(event.equals("message")) {
						sendtoall(args[0].toString());
					}
				} 
				
			});
		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}
	
	public void sendtoall(String message) {
		  // Holds the collection's lock while iterating so the server's own threads do not change
		  // it mid-loop. Every open connection gets the same text, so each client has to filter by
		  // signal and signalSessionId.
		  Collection<WebSocket> con = abigServer.connections();
		  synchronized ( con ) {
		   for( WebSocket c : con ) {
		    c.send( message );
		   }
		  }
	}
	
	public void abig_show_text(String text) {
		try {
			// Status text goes to the helper as an "abig_show_state_text" broadcast.
			// ReceiveBroadCast2 also listens on this action but does not forward that signal, so
			// these messages do not come back to WebSocket clients.
			Intent mIntent = new Intent("lin.apps.helper"); 
			JSONObject msg = new JSONObject(); 
			try {
				msg.put("signal", "abig_show_state_text");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject value = new JSONObject(); 
			try {
				value.put("content", text);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			try {
				msg.put("value", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mIntent.putExtra("data", msg.toString());
			sendBroadcast(mIntent, HELPER_PERMISSION); 
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isNetworkConnected(Context context) {  
        // Returns false when context is null or there is no active network; otherwise it returns
        // whether the active network is available.
        if (context != null) {  
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
            if (mNetworkInfo != null) {  
                return mNetworkInfo.isAvailable();  
            }  
        }  
        return false;  
    }  
  
    public boolean isWifiConnected(Context context) {  
        if (context != null) {  
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager  
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
            if (mWiFiNetworkInfo != null) {  
                return mWiFiNetworkInfo.isAvailable();  
            }  
        }  
        return false;  
    }  
  
    public boolean isMobileConnected(Context context) {  
        if (context != null) {  
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo mMobileNetworkInfo = mConnectivityManager  
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
            if (mMobileNetworkInfo != null) {  
                return mMobileNetworkInfo.isAvailable();  
            }  
        }  
        return false;  
    }  
  
    /**
     * Returns the ConnectivityManager type constant of the active network, or -1 when the context
     * is null or no available network exists.
     */
    public static int getConnectedType(Context context) {  
        if (context != null) {  
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {  
                return mNetworkInfo.getType();  
            }  
        }  
        return -1;  
    }
    
    public String abig_executeHttpGet(String link) { 
    	String result = null;
		HttpURLConnection connection = null; 
		InputStreamReader in = null;
    	try {
    		URL url = null;
    		// A malformed link returns null at once, without reaching the finally block's cleanup
    		// of a connection that was never opened.
    		try {
    			url = new URL(link);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			return null;
    		}
    		
    		// An error while connecting or reading the response status, such as an unreachable
    		// host or an HTTP error response for which getInputStream throws, also gives null.
    		try {
	    		connection = (HttpURLConnection) url.openConnection();
	    		in = new InputStreamReader(connection.getInputStream());
    		}  catch (Exception ex) { 
    			ex.printStackTrace();
    			return null; 
    		}
   
    		// 下面对获取到的输入流进行读取
    		BufferedReader bufr = new BufferedReader(in);
    		StringBuffer strBuffer = new StringBuffer();
    		int c;
    		// Reads one character at a time with the platform default charset. A failure partway
    		// through leaves result null, because result is assigned only after the loop ends.
    		while ((c = bufr.read()) != -1) {
    			strBuffer.append((char) c);
    		} 
    		result = strBuffer.toString();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} finally {
    		if (connection != null) {
    			connection.disconnect();
    		}
    		if (in != null) {
    			try {
    				in.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	// The result is null on any failure and the full body text on success; an empty body gives
    	// "".
    	return result;
    }
    
    /**
     * Appends one digit from 0 to 9 per step, so abig_randomString(3) gives a value like
     * "abig_407". A length of 0 or less gives just "abig_".
     */
    public static String abig_randomString(int length) {  
        String result = "abig_";  
        try {  
            for (int i = 0; i < length; i++) {  
                result += ((int)(Math.random()*10)); 
            }  
        } catch (Exception e) {  
        }  
        return result;  
    }
    
    
    public void uploadFile(String filepath, String uploadUrl, final String sessionid) {
    	 
    	try{
    		 final File f = new File(filepath);
    		 // Resolves the path canonically and exits silently when it lies outside external
    		 // storage, so the client receives no progress or callback message for that request.
    		 if(!isWithinDir(Environment.getExternalStorageDirectory(), f)) {
    			 return;
    		 }
    		 // The server's response body is written to this app-private file named "echo"; each
    		 // upload overwrites it.
    		 File echoedFile = getFileStreamPath("echo");

    		 // Builds a multipart POST with the file in the "largefile" part. Progress and
    		 // completion are pushed to all clients, tagged with the caller's session id in
    		 // lininfo.signalSessionId.
    		 final Future<File> uploading = Ion.with(getBaseContext())
    		
    		    .load(uploadUrl) 
    		    .uploadProgressHandler(new ProgressCallback() {
    		        @Override
    		        public void onProgress(long uploaded, long total) {
    		        	try {  
    						JSONObject msg = new JSONObject(); 
    						try {
    							msg.put("signal", "uploadfile_progress");
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
    						JSONObject value = new JSONObject(); 
    						try {
    							value.put("state", "uploading");
    							// uploaded and total are byte counts from Ion; for example, 512000
    							// of 1024000 means the upload is half done.
    							value.put("uploaded", uploaded);
    							value.put("total", total);
    							value.put("filepath", f.getAbsolutePath());
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
    						try {
    							msg.put("value", value);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
   
    						JSONObject lininfo = new JSONObject(); 
    						try {
    							lininfo.put("signalSessionId", sessionid);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
    						try {
    							msg.put("lininfo", lininfo);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
    						
    						sendtoall(msg.toString());
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    		    })
    		    .setMultipartFile("largefile", f) 
    		    .write(echoedFile)
    		    .setCallback(new FutureCallback<File>() {
    		        @Override
    		        public void onCompleted(Exception e, File result) {
    		            // Ion calls back with either an exception or a result file. Both branches
    		            // send "uploadfile_callback", differing only in value.state ("fail" with
    		            // an error, or "success").
    		            if (e != null) {
    		            	try { 
    								JSONObject msg = new JSONObject(); 
    								try {
    									msg.put("signal", "uploadfile_callback");
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
    								JSONObject value = new JSONObject(); 
    								try {
    									value.put("state", "fail");
    									value.put("error", e);
    									value.put("filepath", f.getAbsolutePath());
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
    								try {
    									msg.put("value", value);
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
       
    								JSONObject lininfo = new JSONObject(); 
    								try {
    									lininfo.put("signalSessionId", sessionid);
    									// kill = true marks this as the final message for this
    									// session, sent only with completion messages and never
    									// with progress.
    									lininfo.put("kill", true);
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
    								try {
    									msg.put("lininfo", lininfo);
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
    								
    								sendtoall(msg.toString());
    								
    								// Removes the finished transfer so later wait, notify or
    								// cancel calls for this id find no entry.
    								servicehash.remove(sessionid);
    						} catch(Exception ex) {
    							ex.printStackTrace();
    						}
    		            	
    		                return;
    		            } else {
    		            	try { 
								JSONObject msg = new JSONObject(); 
								try {
									msg.put("signal", "uploadfile_callback");
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
								JSONObject value = new JSONObject(); 
								try {
									value.put("state", "success");
									value.put("filepath", f.getAbsolutePath());
								} catch (JSONException e1) {
									e1.printStackTrace();
								}  
								try {
									msg.put("value", value);
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
   
								JSONObject lininfo = new JSONObject(); 
								try {
									lininfo.put("signalSessionId", sessionid);
									lininfo.put("kill", true);
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
								try {
									msg.put("lininfo", lininfo);
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
								 
								sendtoall(msg.toString());
								servicehash.remove(sessionid);
							} catch(Exception ex) {
								ex.printStackTrace();
							}
		            	
	                	
		            }
		        }
		    }); 
    		  	
    		// Registered only after setCallback has been set up, so the entry exists for
    		// stream_file_wait, notify and cancel while the transfer runs.
    		servicehash.put(sessionid, uploading); 
    		
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	
	    
    }  
    /**
     * Uses the stored Future's monitor to park the caller until abig_stream_file_notify is called
     * with the same id. An id that has no entry makes JSONObject.get throw, which returns false.
     */
    public boolean abig_stream_file_wait(String sessionid) {
    	boolean result = false;
    	try {
    		Future<File> streaming = (Future<File>) servicehash.get(sessionid);
    		if(streaming != null) {
    			synchronized (streaming) {
    				// wait releases the monitor and blocks the calling thread until another thread
    				// calls notify on the same object.
    				streaming.wait();
    			}
    		}
    		result = true;
    	} catch(Exception ex) {
    		ex.printStackTrace();
    		result = false;
    	}
    	return result;
    }
    
    public boolean abig_stream_file_notify(String sessionid) {
    	boolean result = false;
    	try {
    		Future<File> streaming = (Future<File>) servicehash.get(sessionid);
    		if(streaming != null) {
    			synchronized (streaming) {
    				// Wakes at most one thread waiting on this Future in abig_stream_file_wait;
    				// with no waiter, the call has no effect.
    				streaming.notify();
    			}
    		}
    		result = true;
    	} catch(Exception ex) {
    		ex.printStackTrace();
    		result = false;
    	}
    	return result;
    }
    
    public boolean abig_stream_file_cancel(String sessionid) {
    	boolean result = false;
    	try {
    		Future<File> streaming = (Future<File>) servicehash.get(sessionid);
    		if(streaming != null) {
    			// Cancels the Ion transfer and then removes its entry. Whether the completion
    			// callback also runs after cancel depends on Ion.
    			streaming.cancel();
    			
    			try {
    				servicehash.remove(sessionid);
    			} catch(Exception ex) {
    				ex.printStackTrace();
    			}
    			
    		}
    		result = true;
    	} catch(Exception ex) {
    		ex.printStackTrace();
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. With base
     * "/base", the prefix becomes "/base/": "/base/x" and "/base" pass, but "/basex" fails because
     * of the added separator.
     */
    private static boolean isWithinDir(File baseDir, File target) throws IOException {
    	String basePath = baseDir.getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
    
    public void abig_download_file(String dirpath, String filename, String actionurl, final String sessionid_download) { 
    	 
    	try {
    		File pathdir = new File(dirpath);
    		// Creates any missing parent folders; a failed mkdirs is not checked, and the write
    		// error then shows up in the fail callback.
    		if(!pathdir.exists()) {
    			pathdir.mkdirs();
    		}
    		
    		// The path is formed by plain concatenation, so the caller must supply dirpath ending
    		// with a separator; the caller's isWithinDir check covers this same string.
    		final File f = new File(dirpath + filename);
    		
    		
    		// Streams the GET body straight into f and reports progress as
    		// "downloadfile_progress", using the same message layout as uploads.
    		Future<File> downloading = Ion.with(getBaseContext()).load(actionurl)  
    		    .progressHandler(new ProgressCallback() {
    		        @Override
    		        public void onProgress(long downloaded, long total) { 
    		        	try {  
    						JSONObject msg = new JSONObject(); 
    						try {
    							msg.put("signal", "downloadfile_progress");
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
    						JSONObject value = new JSONObject(); 
    						try {
    							value.put("state", "downloading");
    							value.put("downloaded", downloaded);
    							value.put("total", total);
    							value.put("filepath", f.getAbsolutePath());
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
    						try {
    							msg.put("value", value);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
   
    						JSONObject lininfo = new JSONObject(); 
    						try {
    							lininfo.put("signalSessionId", sessionid_download);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
    						try {
    							msg.put("lininfo", lininfo);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						} 
    						sendtoall(msg.toString());
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    		        	
    		        } 
    		    })
    		    .write(f)
    		    .setCallback(new FutureCallback<File>() {
    		        @Override
    		        public void onCompleted(Exception e, File result) {
    		            if (e != null) {
    		            	try { 
    								JSONObject msg = new JSONObject(); 
    								try {
    									msg.put("signal", "downloadfile_callback");
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
    								JSONObject value = new JSONObject(); 
    								try {
    									value.put("state", "fail");
    									value.put("error", e);
    									value.put("filepath", f.getAbsolutePath());
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
    								try {
    									msg.put("value", value);
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
       
    								JSONObject lininfo = new JSONObject(); 
    								try {
    									lininfo.put("signalSessionId", sessionid_download);
    									lininfo.put("kill", true);
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
    								try {
    									msg.put("lininfo", lininfo);
    								} catch (JSONException e1) {
    									e1.printStackTrace();
    								} 
    								sendtoall(msg.toString());
    								servicehash.remove(sessionid_download);
    						} catch(Exception ex) {
    							ex.printStackTrace();
    						}
    		            	
    		                return;
    		            } else {
    		            	try { 
								JSONObject msg = new JSONObject(); 
								try {
									msg.put("signal", "downloadfile_callback");
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
								JSONObject value = new JSONObject(); 
								try {
									value.put("state", "success");
									value.put("filepath", f.getAbsolutePath());
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
								try {
									msg.put("value", value);
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
   
								JSONObject lininfo = new JSONObject(); 
								try {
									lininfo.put("signalSessionId", sessionid_download);
									lininfo.put("kill", true);
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
								try {
									msg.put("lininfo", lininfo);
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
								sendtoall(msg.toString());
								servicehash.remove(sessionid_download);
							} catch(Exception ex) {
								ex.printStackTrace();
							}
		            	
	                	
		            }
		        }
		    }); 
    		  
    		// Allows stream_file_cancel to stop this download by its session id; the completion
    		// callback removes the entry again.
    		servicehash.put(sessionid_download, downloading); 
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
	    
    } 
	
    
    
    /**
     * Relays replies from the helper component to WebSocket clients. Only the signals listed in
     * onReceive are forwarded; all others are ignored, including the messages this service itself
     * broadcasts on the same action.
     */
    public class ReceiveBroadCast2 extends BroadcastReceiver {
	    public ReceiveBroadCast2() {
	        super();
	    }
	 
	    public void onReceive(Context context, Intent intent) {
	    		
	    	 
	    	try {
		    	String message = intent.getStringExtra("data");
		    	 
				 JSONObject dataobj = new JSONObject(message);
				 String signal = dataobj.get("signal").toString();
				 // A matching message is sent to every client as-is, after being parsed and
				 // serialized again. Missing "data" or invalid JSON throws and is caught below.
				 if(signal.equals("capture_image_result_from_abighelper")) {
                     sendtoall(dataobj.toString());
				 } else if (signal.equals("select_image_result_from_abighelper")) {
					 sendtoall(dataobj.toString());
				 } else if (signal.equals("capture_video_result_from_abighelper")) {
                     sendtoall(dataobj.toString());
                 } else if (signal.equals("select_video_result_from_abighelper")) {
                     sendtoall(dataobj.toString());
                 } else if (signal.equals("capture_audio_result_from_abighelper")) {
                     sendtoall(dataobj.toString());
                 } else if (signal.equals("select_audio_result_from_abighelper")) {
                     sendtoall(dataobj.toString());
                 } else if (signal.equals("auto_capture_image_result_from_abighelper")) {
					 sendtoall(dataobj.toString());
				 } else if (signal.equals("native_click")) {
					 sendtoall(dataobj.toString());
				 }  else if (signal.equals("lshop_login_qq_respone")) {
					 sendtoall(dataobj.toString());
				 } else if (signal.equals("lshop_login_weibo_respone")) {
					 sendtoall(dataobj.toString());
				 } else if (signal.equals("lin_share_respone")) {
					 sendtoall(dataobj.toString());
				 } else if (signal.equals("lshop_pay_report")) {
					 sendtoall(dataobj.toString());
				 }  else if (signal.equals("lshop_orderQuery_report")) {
					 sendtoall(dataobj.toString());
				 }  else if (signal.equals("lin_verifySmsCode_report")) {
					 sendtoall(dataobj.toString());
				 }
				 
			} catch(Exception ex) {
				ex.printStackTrace();
			}
	    	
	    	
	       
	    }
    }
    
    
    /**
     * Reacts to each connectivity broadcast: it reconnects Socket.IO when the network is up and
     * the link is in "disconnect", disconnects it when the network is down, and tells clients
     * through a "network_state" message with filters.network = "statechange".
     */
    public class ConnectionReceiver extends BroadcastReceiver {  
        public void onReceive(Context context, Intent intent) {  
            try{
                if(isNetworkConnected(context)) {  
                	
                	abig_show_text("network connect");
                	
                	// Only "disconnect" triggers a new connection, so a link in "connecting" or
                	// "error" is left as it is.
                	if(abig_socket_state.equals("disconnect")) {
 
   			            abig_socket_client_connect();
   			            
                    }
  
                	JSONObject msg = new JSONObject(); 
					try {
						msg.put("signal", "network_state");
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					JSONObject value = new JSONObject(); 
					try {
						value.put("state", "connect");
						JSONObject filters = new JSONObject();
						filters.put("network", "statechange");
						value.put("filters", filters);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					try {
						msg.put("value", value);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					sendtoall(msg.toString());
   		          
                } else {
                	abig_show_text("network unconnect");
                	
                	JSONObject msg = new JSONObject(); 
					try {
						msg.put("signal", "network_state");
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					JSONObject value = new JSONObject(); 
					try {
						value.put("state", "unconnect");
						JSONObject filters = new JSONObject();
						filters.put("network", "statechange");
						value.put("filters", filters);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					try {
						msg.put("value", value);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					sendtoall(msg.toString());
                	
                	// The null check matters because iosocket stays null until the first connect.
                	// The disconnect that follows may trigger onDisconnect, whose reconnect is
                	// skipped because the network check now fails.
                	if(iosocket != null && iosocket.isConnected()) {
                		abig_show_text("try to disconnect");
                		iosocket.disconnect();
                	}
                }  
            }catch(Exception ex) {
            	
            }
        }  
    }

}
