package com.drametix.api.uapps;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MoboLinkCtrl.
 */
public class MoboLinkCtrl
{
	/**
	 * Key string for getting an error code<br>
	 * for Bundle object(Bundle::putInt(Key, Value)).
	 */
	public static final String BUNDLE_ERROR_CODE = "errorCode";


	/**
	 * Key string for getting an error message<br>
	 * for Bundle object(Bundle::putString(Key, Value)).
	 */
	public static final String BUNDLE_ERROR_MSG = "errorMsg";

	/**
	 * Failure Result Code.
	 */
	public static final int RESULT_CODE_ERROR = 1;

	/**
	 * Success Result Code.
	 */
	public static final int RESULT_CODE_SUCCESS = 0;

	private static final String TAG = "DrametixSDK";
	/**
	 * One fixed file shared by every instance. Each setter rewrites the whole file.
	 */
	private static String ConfigFilePath = "/sdcard/MoboLink.conf";

	private final String SERVER_URL = "serverURL";
	private final String REBOOTSTRAP = "rebootstrap";
	private final String SHOW_UI = "showUI";
	private final String AUTO_RUN = "autoRun";
	private final String CONNECTION_NOTIFICATION = "connectionNotification";
	private final String EVENT_NOTIFICATION = "eventNotification";
	private final String MESSAGE_NOTIFICATION = "messageNotification";
	private final String USER_CONFIGURABLE = "userConfigurable";

	/**
	 * Static, so each new instance replaces the context used by all instances.
	 */
	private static Context mContext;


	private Bundle setBundleResult(int errorCode, String errorMessage)
	{
		Bundle result = new Bundle();
		result.putInt(MoboLinkCtrl.BUNDLE_ERROR_CODE, errorCode);
		result.putString(MoboLinkCtrl.BUNDLE_ERROR_MSG, errorMessage);
		return result;
	}


	/**
	 * Instantiates a new MoboLink control. <br>
	 * 
	 * @param context
	 *            the context
	 */
	public MoboLinkCtrl(Context context) {
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Set the Server URL. <br>
	 *
	 * @param serverURL
	 * 	Sets the Server URL. 
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
     *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetServerURL (String serverURL)
	{
		Log.i(TAG, "MoboLinkCtrl, SetServerURL(), serverURL:" + serverURL);

		// Null or empty is rejected before the pattern is applied.
		if (TextUtils.isEmpty(serverURL))
		{
			return setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
		}
		// matches() needs the whole string to fit. The scheme must be http or https, and the host
		// must contain a dot followed by a 1 to 6 character suffix. Other schemes and hosts
		// without a dot are rejected.
		Pattern p = Pattern.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)");
		Matcher m = p.matcher(serverURL);
        	if(m.matches())
		{
			return SetData(SERVER_URL, serverURL);
 		}
		else
		{
			return setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
		}
	}
	
	/**
	 * Set the Rebootstrap configuration. <br>
	 *
	 * @param rebootstrap
	 * 	Sets the Rebootstrap configuration (true/false)
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
         *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetRebootstrap (Boolean rebootstrap)
	{
		Log.i(TAG, "MoboLinkCtrl, SetRebootstrap(), rebootstrap:" + rebootstrap);	
		return SetData(REBOOTSTRAP, rebootstrap);
	}
	
	/**
	 * Set the Show UI configuration. <br>
	 *
	 * @param showUI
	 *  Sets the Show UI configuration (true/false)
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
     *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetShowUI (Boolean showUI)
	{
		Log.i(TAG, "MoboLinkCtrl, SetRebootstrap(), SetShowUI:" + showUI);	
		return SetData(SHOW_UI, showUI);
	}
	
	/**
	 * Set the Connection Notification configuration. <br>
	 *
	 * @param connectionNotification
	 *  Sets the Connection Notification configuration (true/false)
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
         *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetConnectionNotification (Boolean connectionNotification)
	{
		Log.i(TAG, "MoboLinkCtrl, SetConnectionNotification(), connectionNotification:" + connectionNotification);	
		return SetData(CONNECTION_NOTIFICATION, connectionNotification);
	}
	
	/**
	 * Set the Event Notification configuration. <br>
	 *
	 * @param eventNotification
	 *  Sets the Event Notification configuration (true/false)
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
     *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetEventNotification (Boolean eventNotification)
	{
		Log.i(TAG, "MoboLinkCtrl, SetEventNotification(), eventNotification:" + eventNotification);	
		return SetData(EVENT_NOTIFICATION, eventNotification);
	}
	
	/**
	 * Set the Message Notification configuration. <br>
	 *
	 * @param messageNotification
	 *  Sets the Message Notification configuration (true/false)
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
     *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetMessageNotification (Boolean messageNotification)
	{
		Log.i(TAG, "MoboLinkCtrl, SetMessageNotification(), messageNotification:" + messageNotification);	
		return SetData(MESSAGE_NOTIFICATION, messageNotification);
	}
	
	/**
	 * Set the User Configurable. <br>
	 *
	 * @param userConfigurable
	 *  Sets the User Configurable (true/false)
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
     *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetUserConfigurable (Boolean userConfigurable)
	{
		Log.i(TAG, "MoboLinkCtrl, SetUserConfigurable(), userConfigurable:" + userConfigurable);	
		return SetData(USER_CONFIGURABLE, userConfigurable);
	}
	
	/**
	 * Set the Auto Run. <br>
	 *
	 * @param autoRun
	 *  Sets the Auto Run (true/false)
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
     *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetAutoRun (Boolean autoRun)
	{
		Log.i(TAG, "MoboLinkCtrl, SetAutoRun(), autoRun:" + autoRun);	
		return SetData(AUTO_RUN, autoRun);		
	}
	
	/**
	 * Set the data to the config file. <br>
	 *
	 * @param key
	 *  Sets the key to use in the config file
	 *
	 * @param value
	 *  Sets the value of the key (either String or Boolean)
	 * 
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
     *         otherwise, RESULT_CODE_ERROR.
	 */
	private Bundle SetData(String key, Object value)
	{
		// Read, modify, write. Keys other than the one given keep their loaded or default values.
		// Success is assumed and replaced on any exception.
		Bundle result = setBundleResult(RESULT_CODE_SUCCESS, "MoboLinkCtrl, Set" + key + " success");
		try
		{
			// Load the config file to a JSONObject
            		JSONObject json = LoadMoboLinkConfigFileToJsonObject();
            		// Set the new value
            		Object valueToUse = (key.equals(SERVER_URL) && value == null) ? "" : value;
            		json.put(key, valueToUse);
			FileCtrl.getInstance(mContext).writeUTF8ToFile(ConfigFilePath, json.toString().replace("\\/", "/").replace("\\\\", "\\"));
		}
		catch(Exception e)
        	{
			result = setBundleResult(RESULT_CODE_ERROR, String.format("MoboLinkCtrl, Set" + key + " exception: %s", e.getMessage()));
		}
		return result;
	}

	/**
	 * Set the configuration for the config file. <br>
	 *
	 * @param serverURL
	 *	Sets the Server URL
	 *
	 * @param rebootstrap
	 * 	Sets the Rebootstrap configuration	
	 *
	 * @param showUI
         *  Sets the Show UI configuration 
	 *
	 * @param connectionNotification
	 *  Sets the Connection Notification configuration
	 *
	 * @param eventNotification
	 *  Sets the Event Notification configuration
	 *
	 * @param messageNotification
	 *  Sets the Message Notification configuration
	 *
	 * @param userConfigurable
	 *  Sets the User Configurable
	 * 
	 * @param autoRun
	 *  Sets the Auto Run
	 *
	 * @return BUNDLE_ERROR_CODE when success, RESULT_CODE_SUCCESS
     *         otherwise, RESULT_CODE_ERROR.
	 */
	public Bundle SetMoboLinkConfig(String serverURL,Boolean rebootstrap, Boolean showUI, Boolean connectionNotification, Boolean eventNotification, Boolean messageNotification, Boolean userConfigurable, Boolean autoRun)
	{
		// Builds a fresh object without reading the file, so every key is overwritten. A null
		// Boolean leaves its key out, and the next load supplies the default.
		Bundle result = setBundleResult(RESULT_CODE_SUCCESS, "MoboLinkCtrl, SetMoboLinkCtrl success");
		Log.i(TAG, "MoboLinkCtrl, SetMoboLinkConfig(), serverUrl:" + serverURL + ", rebootstrap:" + rebootstrap + ", showUI:" + showUI + ", connectionNotification:" + connectionNotification + ", eventNotification:" + eventNotification + ", messageNotification:" + messageNotification + ", userConfigurable:" + userConfigurable + ", autoRun:" + autoRun);

		if(serverURL == null)
			serverURL = "";
		try 
		{
			JSONObject json = new JSONObject( );
            		json.put( SERVER_URL, serverURL );
            		json.put( REBOOTSTRAP, rebootstrap );
            		json.put( SHOW_UI, showUI );
			json.put( AUTO_RUN, autoRun );
            		json.put( CONNECTION_NOTIFICATION, connectionNotification );
			json.put( EVENT_NOTIFICATION, eventNotification );
            		json.put( MESSAGE_NOTIFICATION, messageNotification );
            		json.put( USER_CONFIGURABLE, userConfigurable );
			FileCtrl.getInstance(mContext).writeUTF8ToFile(ConfigFilePath, json.toString().replace("\\/", "/").replace("\\\\", "\\"));
		}
		catch(Exception e)
		{
			result =  setBundleResult(RESULT_CODE_ERROR, String.format("MoboLinkCtrl, SetMoboLinkConfig exception: %s", e.getMessage()));
		}
		return result;
	}	

	/**
    * Load the file into a JSONObject to be updated and saved into json file
    */
    private JSONObject LoadMoboLinkConfigFileToJsonObject() throws JSONException, IOException, Exception
    {
        JSONObject json = new JSONObject();
        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
        if(fileCtrl.exists(ConfigFilePath).getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
        {
            Bundle bundle = fileCtrl.readFromFile(ConfigFilePath);
            byte[] fileBytes = bundle.getByteArray("Data");
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android
            // and matches writeUTF8ToFile.
            String fileData = new String(fileBytes);

            StringReader in = new StringReader(fileData);
            BufferedReader br = new BufferedReader(in);
            String line;
            StringBuilder strBuilder = new StringBuilder();
            // Lines are joined with no separator. This is harmless between JSON tokens but drops
            // line breaks inside string values.
            line = br.readLine();
            while (line != null)
            {
                strBuilder.append(line);
                line = br.readLine();
            }
            Log.d(TAG, "json=" + strBuilder.toString());
            // Malformed content throws JSONException. The setters catch it and return an error
            // without writing.
            json = new JSONObject(strBuilder.toString());
            //Default configuration for existing json object and the key is not found, will auto fill in
            //default value
            if(!json.has(SERVER_URL))
                json.put( SERVER_URL, "" );
            if(!json.has(REBOOTSTRAP))
                json.put( REBOOTSTRAP, false );
            if(!json.has(SHOW_UI))
                json.put( SHOW_UI, true );
            if(!json.has(AUTO_RUN))
                json.put( AUTO_RUN, false );
            if(!json.has(CONNECTION_NOTIFICATION))
                json.put( CONNECTION_NOTIFICATION, false );
            if(!json.has(EVENT_NOTIFICATION))
                json.put( EVENT_NOTIFICATION, false );
            if(!json.has(MESSAGE_NOTIFICATION))
                json.put( MESSAGE_NOTIFICATION, false );
            if(!json.has(USER_CONFIGURABLE))
                json.put( USER_CONFIGURABLE, true );
        }
        else
        {
            json.put( SERVER_URL, "" );
            json.put( REBOOTSTRAP, false );
            json.put( SHOW_UI, true );
            json.put( AUTO_RUN, false );
            json.put( CONNECTION_NOTIFICATION, false );
            json.put( EVENT_NOTIFICATION, false );
            json.put( MESSAGE_NOTIFICATION, false );
            json.put( USER_CONFIGURABLE, true );
        }
        return json;
    }
}
