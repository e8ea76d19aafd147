package mobi.zalmelin.common_module.utils;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

public class LWProvider extends ContentProvider {
    /**
     * Shared by the provider methods and the static helpers; null until initUriMatcher runs.
     */
    private static UriMatcher uriMatcher;
    public static Uri contentUri;
    /**
     * Resolver calls reach this provider only if this matches the authority it is registered
     * under.
     */
    private static final String _AUTHORITY = "mobi.zalmelin.common_module.utils.LWProvider";
	private static String logTag = "LWProvider";    
    private static final String _PATH_IWP_SERVICE = "IWP_SERVICE";    
	private static final String _PATH_IWP_INTERLUDE_SERVICE = "IWP_INTERLUDE_SERVICE";
    private static final String _PATH_IWP_RELEASE_PID = "IWP_RELEASE_PID";
    private static final String _PATH_IWP_LAUNCH = "IWP_LAUNCH";
    private static final String _PATH_IWP_ID = "IWP_ID";
    
    
	/**
	 * Sets both uriMatcher and contentUri; the context argument is not read. Each key is a single
	 * path segment, so a URI with extra segments or another authority gets NO_MATCH (-1).
	 */
	private static void initUriMatcher(Context context){
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	uriMatcher.addURI(_AUTHORITY, _PATH_IWP_SERVICE, 0);
    	uriMatcher.addURI(_AUTHORITY, _PATH_IWP_INTERLUDE_SERVICE, 1);
    	uriMatcher.addURI(_AUTHORITY, _PATH_IWP_RELEASE_PID, 2);
    	uriMatcher.addURI(_AUTHORITY, _PATH_IWP_LAUNCH, 3);
    	uriMatcher.addURI(_AUTHORITY, _PATH_IWP_ID, 4);
    	contentUri = Uri.parse("content://" + _AUTHORITY);
    	
	}
    
	@Override
	public boolean onCreate() {
		// The null check keeps a matcher that buildKeyUri has already created in this process.
		if (uriMatcher==null)
			initUriMatcher(getContext());
		return true;
	}
	
	@Override
    public String getType(Uri uri) {
		// Returns the same item MIME type for every URI, matched or not, without consulting
		// uriMatcher.
		return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + _AUTHORITY + ".item";
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Clears a whole preferences file, not one key. Codes 0 to 3 share the default
        // preferences, so deleting any of them removes all four values and every other key in that
        // file; the count returned is always 0.
        switch (uriMatcher.match(uri)) {
		case 0:
		case 1:
		case 2:
		case 3:
			PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().clear().apply();
			break;
		case 4:
			getContext().getSharedPreferences("WALLPAPER",Context.MODE_PRIVATE).edit().clear().apply();
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return 0;		
	}
	
	@SuppressLint("NewApi")
	@Override
	public Uri insert(Uri uri, ContentValues newValues) {
        // Each case reads the ContentValues entry named like its path segment and stores it under
        // that same key. An unmatched URI throws IllegalArgumentException, and every handled case
        // returns null.
        int match = uriMatcher.match(uri);
        switch (match) {
		case 0:{ 		
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
            // An absent entry gives null, and putString with null removes the key.
            String newValue = newValues.getAsString(_PATH_IWP_SERVICE);
            editor.putString(_PATH_IWP_SERVICE, newValue);
            // apply writes to disk asynchronously and exists from API level 9, so earlier releases
            // fall back to the blocking commit.
            if (Build.VERSION.SDK_INT > 8)
            	editor.apply();
            else
            	editor.commit();
			break;
			}
		case 1: {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
            String newValue = newValues.getAsString(_PATH_IWP_INTERLUDE_SERVICE);
            editor.putString(_PATH_IWP_INTERLUDE_SERVICE, newValue);
            if (Build.VERSION.SDK_INT > 8)
            	editor.apply();
            else
            	editor.commit();
			break;
			}			
		case 2: {			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
            String newValue = newValues.getAsString(_PATH_IWP_RELEASE_PID);
            editor.putString(_PATH_IWP_RELEASE_PID, newValue);
            if (Build.VERSION.SDK_INT > 8)
            	editor.apply();
            else
            	editor.commit();
			break;
			}
		case 3: {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
            String newValue = newValues.getAsString(_PATH_IWP_LAUNCH);
            editor.putString(_PATH_IWP_LAUNCH, newValue);
            if (Build.VERSION.SDK_INT > 8)
            	editor.apply();
            else
            	editor.commit();
			break;
			}
		case 4: {
		    SharedPreferences prefs = getContext().getSharedPreferences(
		    		"WALLPAPER",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String newValue = newValues.getAsString(_PATH_IWP_ID);
            editor.putString(_PATH_IWP_ID, newValue);
            if (Build.VERSION.SDK_INT > 8)
            	editor.apply();
            else
            	editor.commit();
			break;
			}
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return null;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor mc;
        // The cursor has one column named after the URI's first path segment, which for a matched
        // URI is the key itself, such as IWP_LAUNCH. It has one row when the key is present and
        // none when it is absent, so moveToFirst returns false for an unset key.
        int match = uriMatcher.match(uri);
        switch (match) {
        case 0:{
			String field = uri.getPathSegments().get(0);
			mc = new MatrixCursor(new String[] { field });        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        	if(prefs.contains(field)) 
        		mc.newRow().add(prefs.getString(field, null));                
			break;
        }
        case 1:{
			String field = uri.getPathSegments().get(0);
			mc = new MatrixCursor(new String[] { field });        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        	if(prefs.contains(field)) 
        		mc.newRow().add(prefs.getString(field, null));                
			break;
        }
        case 2: {
			String field = uri.getPathSegments().get(0);
			mc = new MatrixCursor(new String[] { field });
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        	if(prefs.contains(field)) 
        		mc.newRow().add(prefs.getString(field, null));                
			break;
		}
        case 3: {
			String field = uri.getPathSegments().get(0);
			mc = new MatrixCursor(new String[] { field });
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        	if(prefs.contains(field)) 
        		mc.newRow().add(prefs.getString(field, null));                
			break;
		}
        case 4: {
			String field = uri.getPathSegments().get(0);
			mc = new MatrixCursor(new String[] { field });
		    SharedPreferences prefs = getContext().getSharedPreferences(
		    		"WALLPAPER",Context.MODE_PRIVATE);
        	// Code 4 reads the WALLPAPER file rather than the default preferences, so IWP_ID is
        	// stored apart from the other four values.
        	if(prefs.contains(field)) 
        		mc.newRow().add(prefs.getString(field, null));            
			break;
		}          
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);        	
        }
		
		// Every unmatched case throws before reaching here, so mc is always assigned.
		return mc;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Unlike insert, every write here uses apply with no API-level check, and an unmatched URI
        // throws UnsupportedOperationException instead of IllegalArgumentException. The returned 1
        // does not depend on whether a value was already stored.
        int match = uriMatcher.match(uri);

        switch (match) {
        case 0: 
            String value = values.getAsString(_PATH_IWP_SERVICE);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getContext().getApplicationContext() ).edit();
            editor.putString(
                    _PATH_IWP_SERVICE, value).apply();
            break;
        case 1: 
            String interludeValue = values.getAsString(_PATH_IWP_INTERLUDE_SERVICE);
            SharedPreferences.Editor interludeEditor = PreferenceManager.getDefaultSharedPreferences( getContext().getApplicationContext() ).edit();
            interludeEditor.putString(
                    _PATH_IWP_INTERLUDE_SERVICE, interludeValue).apply();
        	break;        	
        case 2:
            String pidValue = values.getAsString(_PATH_IWP_RELEASE_PID);
            SharedPreferences.Editor pidEditor = PreferenceManager.getDefaultSharedPreferences( getContext().getApplicationContext() ).edit();
            pidEditor.putString(
                    _PATH_IWP_RELEASE_PID, pidValue).apply();
            break;
        case 3:
            String launchValue = values.getAsString(_PATH_IWP_LAUNCH);
            SharedPreferences.Editor launchEditor = PreferenceManager.getDefaultSharedPreferences( getContext().getApplicationContext() ).edit();
            launchEditor.putString(
                    _PATH_IWP_LAUNCH, launchValue).apply();
            break;
        case 4:           
		    SharedPreferences prefs = getContext().getSharedPreferences(
		    		"WALLPAPER",Context.MODE_PRIVATE);            
            SharedPreferences.Editor idEditor = prefs.edit();
            String idValue = values.getAsString(_PATH_IWP_ID);
            idEditor.putString(
                    _PATH_IWP_ID, idValue).apply();
        	break;        	
        default:
            throw new UnsupportedOperationException();
        }

        return 1;
	}
	
    private static final Uri buildKeyUri(Context context, String key) {
    	if (contentUri==null)
    		initUriMatcher(context);
        return contentUri.buildUpon().appendPath(key).build();
    }
    
    /**
     * Like the other getters, returns null when the resolver gives no cursor or the key has no
     * row, and otherwise returns the first column of the first row.
     */
    public static String getIwpId(Context context){
        String id = null;
        Uri uri = buildKeyUri(context, _PATH_IWP_ID);        
        Cursor cursor = context.getContentResolver().query(
                uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                id = cursor.getString(0);
            cursor.close();
        }
    	LogUtils.logInfo(logTag, "getIWPID. id:"+id);        
        return id;
    }    
	
    public static String getLaunchMode( Context context ) {
        String mode = null;
        Uri uri = buildKeyUri(context, _PATH_IWP_LAUNCH);        
        Cursor cursor = context.getContentResolver().query(
                uri, null, null, null, null);        
        if (cursor != null) {
            if (cursor.moveToFirst())
                mode = cursor.getString(0);
            cursor.close();
        }
        LogUtils.logInfo(logTag, "getIWPLaunchMode. mode:"+mode);
        return mode;
    }
    
    /**
     * Writes through update, so the result is true whenever no exception reaches the catch, even
     * if the same value was already stored; a failure that throws is logged and gives false.
     */
    public static boolean setLaunchMode(Context context, String mode) {
        Uri uri = buildKeyUri(context, _PATH_IWP_LAUNCH);
        boolean result = false;
        ContentValues cv = new ContentValues();
        cv.put(_PATH_IWP_LAUNCH, mode);
        try {
            context.getContentResolver().update(
            		uri, cv, null, null);
            result = true;
        } catch (Exception e) {
        	LogUtils.logError(logTag, "fail to set "+_PATH_IWP_LAUNCH+":"+e);
        }
        LogUtils.logInfo(logTag, "setIWPLaunchMode. result:"+result+" mode:"+mode);
        return result;
    }    
	
    /**
     * Reads IWP_RELEASE_PID from the default preferences as a string; nothing here parses it as a
     * number.
     */
    public static String getReleasedPid(Context context) {
        String pid = null;
        Uri uri = buildKeyUri(context, _PATH_IWP_RELEASE_PID);        
        Cursor cursor = context.getContentResolver().query(
                uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                pid = cursor.getString(0);
            cursor.close();
        }
    	LogUtils.logInfo(logTag, "getReleasedPID. pid:"+pid);        
        return pid;
    }    
	
    /**
     * Stores the pid exactly as given, for example "1234", and getReleasedPid returns that same
     * string.
     */
    public static boolean setReleasedPid(Context context, String pid) {
        Uri uri = buildKeyUri(context, _PATH_IWP_RELEASE_PID);
        boolean result = false;
        ContentValues cv = new ContentValues();
        cv.put(_PATH_IWP_RELEASE_PID, pid);
        try {
            context.getContentResolver().update(
            		uri, cv, null, null);
            result = true;
        } catch (Exception e) {
        	LogUtils.logError(logTag, "fail to set "+_PATH_IWP_RELEASE_PID+":"+e);
        }
        LogUtils.logInfo(logTag, "setReleasedPID. result:"+result+" pid:"+pid);
        return result;
    }    
    
    /**
     * Delegates with a null type, which always selects the IWP_SERVICE key.
     */
    public static String getDefaultServiceClass( Context context ) {
    	return LWProvider.getServiceClass(context, null);	
    }
    
    public static String getServiceClass(Context context, String type){
        String serviceClass = null;
        String field = _PATH_IWP_SERVICE;
        // Only a type equal to the string IWP_INTERLUDE_SERVICE selects the interlude key; null or
        // any other string falls back to IWP_SERVICE.
        if (type == null || !type.equals(_PATH_IWP_INTERLUDE_SERVICE))
        	field = _PATH_IWP_SERVICE;
        else
        	field = _PATH_IWP_INTERLUDE_SERVICE;
        Uri uri = buildKeyUri(context, field);        
        Cursor cursor = context.getContentResolver().query(
                uri, null, null, null, null);        
        if (cursor != null) {
            if (cursor.moveToFirst())
                serviceClass = cursor.getString(0);
            cursor.close();
        }
        LogUtils.logInfo(logTag, "getServiceClass. Sclass:"+serviceClass+" field:"+field);
        return serviceClass;
    }
    
    /**
     * Writes IWP_SERVICE; the result follows the same rule as setServiceClass.
     */
    public static boolean setDefaultServiceClass(Context context, String serviceClass){
    	return LWProvider.setServiceClass(context, serviceClass, null);
    }
    
    public static boolean setServiceClass(Context context, String serviceClass, String type){
    	String field  = _PATH_IWP_SERVICE;
        // Uses the same type-to-key mapping as getServiceClass, so a value set with a given type
        // can be read back with that type.
        if (type != null && type.equals(_PATH_IWP_INTERLUDE_SERVICE))
        	field = _PATH_IWP_INTERLUDE_SERVICE;
        
        Uri uri = buildKeyUri(context, field);
        boolean result = false;
        ContentValues cv = new ContentValues();
        cv.put(field, serviceClass);
        try {
            context.getContentResolver().update(
            		uri, cv, null, null);
            result = true;
        } catch (Exception e) {
        	LogUtils.logError(logTag, "fail to set "+_PATH_IWP_SERVICE+":"+e);
        }
        LogUtils.logInfo(logTag, "setServiceClass. result:"+result+" field:"+field);
        return result;    	
    }    
}
