package com.fenvidex.businesscardreader.abbyy.ocrsdk;

import android.util.Base64;

import com.fenvidex.businesscardreader.Hosts;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client of the ABBYY Cloud OCR service. Every call but the result download carries HTTP Basic
 * authorization applicationId:password; an HTTP error or an XML error answer is thrown as Exception
 * (a 401 as "Unauthorized ...", which MainBaseActivity tells the user as abbyy_autorization_error).
 */
public class Client {
	private static final String SERVER_URL = "https://cloud.ocrsdk.com";

	public String applicationId;
	public String password;

	/** Registers this device and returns the installation id (authToken) to append to applicationId. */
	public String activateNewInstallation(String deviceId) throws Exception {
		Document doc = request("/activateNewInstallation?deviceId=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8"), null);
		NodeList tokens = doc.getElementsByTagName("authToken");
		if (tokens.getLength() == 0)
			throw new Exception("No authToken in the answer");
		return tokens.item(0).getTextContent().trim();
	}

	/** Uploads the image file and starts its recognition as a business card. */
	public Task processBusinessCard(String filePath, BusCardSettings settings) throws Exception {
		return taskOf(request("/processBusinessCard?" + settings.asUrlParams(), readFile(filePath)));
	}

	public Task getTaskStatus(String taskId) throws Exception {
		return taskOf(request("/getTaskStatus?taskId=" + URLEncoder.encode(taskId, "UTF-8"), null));
	}

	/** Downloads the result of a completed task (the download URL needs no authorization). */
	public String getResult(Task task) throws Exception {
		if (task.DownloadUrl == null)
			throw new Exception("Task has no result to download");
		HttpURLConnection connection = (HttpURLConnection) new URL(Hosts.url(task.DownloadUrl)).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new Exception("Result download failed: HTTP " + code);
			return new String(readAll(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** GET, or POST of the body when one is given; returns the parsed XML answer. */
	private Document request(String pathAndQuery, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Hosts.url(SERVER_URL + pathAndQuery)).openConnection();
		try {
			String auth = applicationId + ":" + password;
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new Exception("Unauthorized: application id or password is incorrect");
			if (code == HttpURLConnection.HTTP_PROXY_AUTH)
				throw new Exception("Proxy authentication required");
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] answer = in == null ? new byte[0] : readAll(in);
			Document doc = null;
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer));
			} catch (Exception e) {
				// not XML: reported below with the HTTP code
			}
			NodeList messages = doc == null ? null : doc.getElementsByTagName("message");
			if (messages != null && doc.getElementsByTagName("error").getLength() > 0 && messages.getLength() > 0)
				throw new Exception(messages.item(0).getTextContent());
			if (code != HttpURLConnection.HTTP_OK || doc == null)
				throw new Exception("Server error: HTTP " + code);
			return doc;
		} finally {
			connection.disconnect();
		}
	}

	private static Task taskOf(Document doc) throws Exception {
		NodeList tasks = doc.getElementsByTagName("task");
		if (tasks.getLength() == 0)
			throw new Exception("No task in the answer");
		Element e = (Element) tasks.item(0);
		Task task = new Task();
		task.Id = e.getAttribute("id");
		task.Status = Task.parseStatus(e.getAttribute("status"));
		task.DownloadUrl = e.hasAttribute("resultUrl") ? e.getAttribute("resultUrl") : null;
		return task;
	}

	private static byte[] readFile(String filePath) throws Exception {
		InputStream in = new FileInputStream(new File(filePath));
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
