/*
 * Reads config.properties from the app assets once in init and serves typed lookups over it,
 * shared through static state. Some values also come from default SharedPreferences. Resource URLs
 * join a base URL derived from the server_id preference with a path from the properties. The Graph
 * client id, secret and scope come from preferences when the advanced identification flag is on.
 * init must run before any getter, since every lookup reads the static properties and context it
 * sets.
 */
package se.dorvavik.visneto.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import se.dorvavik.visneto.common.vo.ResourceBaseUrl;
import se.dorvavik.visneto.service.graph.GraphApi;

public class Configuration {

	/**
	 * Both fields are written only by init and read by every getter; they stay null until init has
	 * run.
	 */
	private static Properties properties;
	private static Context context;

	public static void init(Context context) {
		Configuration.context = context;
		properties = new Properties();
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = null;
		// If the asset cannot be opened or read, the error is only logged and properties stays
		// empty or partly loaded, so later lookups return null.
		try {
			inputStream = assetManager.open("config.properties");
            properties.load(inputStream);
		}
		catch (IOException e) {
			VLog.printStackTrace(e);
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (IOException e) {
				VLog.printStackTrace(e);
			}
		}
	}

	public static Properties getProps() {
		return properties;
	}

	/*
	 * Splunk
	 */

	public static boolean isSplunkEnabled() {
		// parseBoolean returns false for null, so a missing key leaves Splunk disabled.
		return Boolean.parseBoolean(getValue("splunk.enabled"));
	}

	/*
	 * Visneto Resource
	 */
	
	public static String getResourceBaseUrl() {
        return ResourceBaseUrl.urlOfServerId(getServerId());
	}

    private static String getServerId() {
        // With no server_id stored the empty string is passed on to ResourceBaseUrl.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server_id", "");
    }

	public static String getResourceProtocol() {
        return ResourceBaseUrl.protocolOfServerId(getServerId());
	}
	
	public static String getResourceHost() {
        return ResourceBaseUrl.hostOfServerId(getServerId());
	}
	
	public static String getClientUser() {
		return getValue("resource.user");
	}
	
	public static String getClientPassword() {
		return getValue("resource.password");
	}
	
	public static String getPingResource() {
		// The path from the properties is appended as is to the server-dependent base URL, so the
		// path must carry any separator it needs.
		return getResourceBaseUrl() + getValue("resource.ping");
	}
	
	public static String getRoomsResource() {
		return getResourceBaseUrl() + getValue("resource.rooms");
	}
	
	public static String getPropertiesResource() {
		return getResourceBaseUrl() + getValue("resource.properties");
	}
	
	public static String getLicensesResource() {
		return getResourceBaseUrl() + getValue("resource.licenses");
	}
	
	public static String getSelfSignedCertificate() {
		return getValue("certificate.selfSigned");
	}

    public static String getCertificateAuthorities() {
        return getValue("certificate.authorities");
    }

    public static String getDownloadedCertificateFilename() {
        return getValue("certificate.downloaded.filename");
    }

    /*
	 * Visneto admin
	 */
	
	public static String getAdminAppId() {
		return getValue("admin.visneto.app.id");
	}
	
	public static String getAdminAppSecret() {
		return getValue("admin.visneto.app.secret");
	}
	
	public static String getAdminLoginUrl() {
		return getValue("admin.login.url");
	}

    public static String getAdminClientInfoUrl() {
		return getValue("admin.client.info.url");
	}

    public static String getAdminClientActionsUrl() {
		return getValue("admin.client.actions.url");
	}

	public static String getAdminUserRegistrationUrl() {
		return getValue("admin.register.user.url");
	}
	
	public static String getAdminClientSettingsUrl() {
		return getValue("admin.client.settings.url");
	}
	
	/*
	 * Other
	 */

    public static String getGraphClientId() {
        // With the advanced flag set, the stored app id wins and the config value is used only
        // when that preference is absent. With the flag off, the preference is ignored even if
        // set.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("graph_advanced_identification_app", false)){
            return preferences.getString("graph_advanced_identification_app_id", getValue("graph.client.id"));
        } else {
            return getValue("graph.client.id");
        }
	}

    public static String getGraphClientSecret() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("graph_advanced_identification_app", false)){
            return preferences.getString("graph_advanced_identification_app_secret", getValue("graph.client.secret"));
        } else {
            return getValue("graph.client.secret");
        }
    }

	/**
	 * The Graph hosts; config.properties may point them at another machine.
	 */
	public static String getGraphLoginUrl() {
		return properties.getProperty("graph.login.url", GraphApi.LOGIN_BASE_URL);
	}

	/**
	 * The GraphApi constant is used only when the key is absent from config.properties.
	 */
	public static String getGraphApiUrl() {
		return properties.getProperty("graph.api.url", GraphApi.API_BASE_URL);
	}

	public static String getGraphRedirectUri() {
		return getValue("graph.login.redirect_uri");
	}

	public static String getGraphScope() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("graph_advanced_identification_app", false)){
            return preferences.getString("graph_advanced_identification_app_scope", getValue("graph.scope"));
        } else {
            return getValue("graph.scope");
        }
	}

	public static String getCryptoAlgorithm() {
		return getValue("crypto.algorithm");
	}
	
	public static String getCharacterEncoding() {
		return getValue("character.encoding");
	}
	
	/**
	 * Returns null for any key not present in config.properties.
	 */
	private static String getValue(String key) {
		return properties.getProperty(key);
	}

}
