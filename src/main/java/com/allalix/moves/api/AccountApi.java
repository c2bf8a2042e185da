/*
 * Declares the account backend calls. Account and session calls return an AuthResult whose success
 * flag callers must check, while most data calls return the server's JSON; network or server
 * failures surface as IOException, with JSONException where declared. ApiClientProvider supplies
 * the HttpAccountApi instance and calls clearSession on reset.
 */
package com.allalix.moves.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.mime.FormBodyPart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the account backend API.
 * 
 *
 */
public interface AccountApi {

	AuthResult createAccount(String username, String password) throws IOException, JSONException;

	/**
	 * Authenticates with an existing access token instead of a username and password.
	 */
	AuthResult loginWithToken(String accessToken) throws IOException, JSONException;
	
	AuthResult deleteAccount() throws IOException, JSONException;
	
	AuthResult changePassword(String oldPassword, String newPassword) throws IOException, JSONException;
	
	AuthResult resetPassword(String email, String password) throws IOException, JSONException;

	AuthResult verifyEmail() throws IOException, JSONException;

	/**
	 * Samples go up as multipart form body parts.
	 */
	JSONObject uploadSamples(ArrayList<FormBodyPart> samples) throws IOException;

	JSONObject updateProfile(String username, String birthday, String email, String firstname, boolean anon) throws IOException;

	JSONObject getProfile() throws IOException;

	JSONObject getStatus(String timezone) throws IOException;

	JSONObject getDetails(String path) throws IOException, JSONException;

	JSONObject getRecord(String date) throws IOException, JSONException;

	JSONObject postDevice(JSONObject data) throws IOException;

	JSONObject putSettings(JSONObject settings) throws IOException;

	JSONObject getSettings(String prop) throws IOException;

	JSONObject postEvents(JSONObject data) throws IOException;
	
	JSONObject postFeedback(JSONObject data) throws IOException;
	
	/**
	 * Fetches data, handing the response to the given handler.
	 * @param query handler for the response
	 * @return T the handler's result
	 * @throws IOException if any network or server error
	 */
	<T> T fetchData(ResponseHandler<T> query, String param, Date datus, boolean gzip) throws IOException;
	
	/**
	 * Returns a JSON array rather than an object.
	 */
	JSONArray getSessions() throws IOException;
	
	JSONObject login(String username, String password) throws IOException, JSONException;

	JSONObject register(String username, String birthday, String email, String firstname, String lastname) throws IOException, JSONException;


	/**
	 * Returns nothing, so a failed send is seen only as an IOException.
	 */
	void sendData(JSONObject data) throws IOException;

	void removeToken(String oldToken) throws IOException, JSONException;

	String fetchToken(String username, String password) throws IOException, JSONException;

	/**
	 * Returns an AuthResult, so callers check success as well as catching exceptions.
	 */
	AuthResult refreshSession() throws IOException, JSONException;

	/** clears previously established session */
	void clearSession();


}
