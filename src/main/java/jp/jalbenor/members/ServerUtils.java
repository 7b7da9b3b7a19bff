/*
 * Builds signed request URLs for a point and membership HTTP API, and holds helpers for MD5
 * hashing, reading one XML element and plain HTTP calls. Each public URL method uses the same two
 * passes. First it joins the parameters unencoded in a fixed order and appends the signing key
 * with no separator, then hashes that with md5 to get the signature. Then it rebuilds the same
 * parameters in the same order as the query string, URL-encoding only some values, and appends
 * &signing=. These methods only return the URL and keep no state between calls; making the request
 * is left to the caller.
 */
package jp.jalbenor.members;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerUtils {

	/**
	 * Sends the registration id as the form body regId=<value> by POST. Any status other than 200
	 * is thrown as an IOException. The finally block disconnects whether the write, the status
	 * read or the check fails. A malformed endpoint is rethrown as the unchecked
	 * IllegalArgumentException, so only IOException is declared.
	 */
	private static void post(String endpoint, String regId) throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("regId=");
        sb.append(regId);
        String body = sb.toString();
        Log.v("TEST", "Posting '" + body + "' to " + url);
        // getBytes() uses the platform default charset. The byte count, not the string length, is
        // what fixed-length streaming mode must be given, and a multi-byte character would make
        // the two differ.
        byte[] bytes = body.getBytes();

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length mode must be set before getOutputStream, and exactly bytes.length bytes
            // must then be written.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // handle the response
            int status = conn.getResponseCode();
            if (status != 200) {
              throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

	/**
	 * The signed text is tenantCd, shopCd=9999 and customAttribute100=<regId>, followed directly
	 * by the key. The query repeats these fields in the same order but with regId URL-encoded, so
	 * the signature covers the raw regId while the URL carries its encoded form.
	 */
	public static String getAppId(String regId) {
		String securityKey = "YOUR_SIGNING_KEY";
		StringBuilder sb = new StringBuilder();
		sb.append("tenantCd=YOUR_TENANT_CD");
		sb.append("&shopCd=9999");
		sb.append("&customAttribute100=");
		sb.append(regId);
        sb.append(securityKey);
        String signing = md5(sb.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=YOUR_TENANT_CD");
        sb2.append("&shopCd=9999");
        try {
			sb2.append("&customAttribute100=");
			String tmp = URLEncoder.encode(regId, "Windows-31j");
			// URLEncoder writes a space as '+', and this turns it into %20, so "a b" becomes
			// a%20b. A '+' in the input was already encoded as %2B, so only spaces change.
			tmp = tmp.replace("+", "%20");
        	sb2.append(tmp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        sb2.append("&signing=");
        sb2.append(signing);
        Log.d("GetAppID query", sb2.toString());
        // Only the URL is returned; no request is made here.
        return "https://fsapi.point-service.jp/cpapi/getAppID?" + sb2.toString();
	}

	// insMember
	public static String insMember(String memberId, String password, String regId) {
        // The field order (password, customAttribute100, shopCd, netShopMemberId) differs from
        // getAppId. It must stay identical in the signed text and the query, because the hash is
        // taken over the exact concatenation.
        String securityKey = "YOUR_SIGNING_KEY";
		StringBuilder sb = new StringBuilder();
		sb.append("tenantCd=YOUR_TENANT_CD");
		sb.append("&password=");
		sb.append(password);
		sb.append("&customAttribute100=");
		sb.append(regId);
		sb.append("&shopCd=9999");
		sb.append("&netShopMemberId=");
		sb.append(memberId);
        sb.append(securityKey);
        String signing = md5(sb.toString());
        
        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=YOUR_TENANT_CD");
        try {
        	sb2.append("&password=");
        	// password and regId follow the same '+' to %20 rule; memberId is appended as is.
        	sb2.append(URLEncoder.encode(password, "Windows-31j").replace("+", "%20"));
			sb2.append("&customAttribute100=");
			String tmp = URLEncoder.encode(regId, "Windows-31j");
			tmp = tmp.replace("+", "%20");
        	sb2.append(tmp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        sb2.append("&shopCd=9999");
        sb2.append("&netShopMemberId=");
        sb2.append(memberId);
        sb2.append("&signing=");
        sb2.append(signing);
        // Only the member id is logged here, not the whole query holding the password.
        Log.d("insMember query", "netShopMemberId=" + memberId);
        return "https://fsapi.point-service.jp/cpapi/insMember?" + sb2.toString();
	}
	
	/**
	 * Puts regId in customAttribute98 rather than 100. Both values go into the query without URL
	 * encoding, so the query text up to &signing matches the signed text without the key.
	 */
	public static String updMember(String netShopMemberId, String regId) {
        String securityKey = "YOUR_SIGNING_KEY";
		StringBuilder sb = new StringBuilder();
		sb.append("tenantCd=YOUR_TENANT_CD");
		sb.append("&shopCd=9999");
		sb.append("&netShopMemberId=");
		sb.append(netShopMemberId);
		sb.append("&customAttribute98=");
		sb.append(regId);
        sb.append(securityKey);
        String signing = md5(sb.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=YOUR_TENANT_CD");
        sb2.append("&shopCd=9999");
        sb2.append("&netShopMemberId=");
        sb2.append(netShopMemberId);
        sb2.append("&customAttribute98=");
        sb2.append(regId);
        sb2.append("&signing=");
        sb2.append(signing);
        Log.d("updMember query", sb2.toString());
        return "https://fsapi.point-service.jp/cpapi/updMember?" + sb2.toString();
	}
	
	/**
	 * Performs a blocking GET with the Apache client and returns the attributeNo field of the JSON
	 * reply as a string. It returns null when the status is 400 or higher, or when the field is
	 * absent or JSON null. Any network, URI or JSON failure is rethrown as a RuntimeException with
	 * a fixed message and no cause attached.
	 */
	private static String getBrandAppDeviceTokenCustomAttributeNo() {
		String result = null;
		try {
			String host = "https://members-app.example/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo";
			// brandId is sent empty, so the query ends with brandId=&deviceTokenId=1.
			String url = String.format("%s?t=%s&brandId=%s&deviceTokenId=%s", host, "YOUR_API_TOKEN", "", "1");
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() < 400) {
				ByteArrayOutputStream outstr = new ByteArrayOutputStream();
				// The body is buffered fully, then decoded by toString with the platform default
				// charset.
				response.getEntity().writeTo(outstr);
				JSONObject json = new JSONObject(outstr.toString());
				if (!json.isNull("attributeNo")) {
					result = json.getString("attributeNo");
				}
			}
		} catch(Exception e) {
			throw new RuntimeException("attributeNo download error");
		}
		return result;
	}
	
	// 会員退会
	public static String withdrawMembership(String netShopMemberId, int reasonId, String leaveRemarks) {
        // delMember is fixed at 1. reasonId is an int, so Uri.encode leaves its digits unchanged
        // (3 stays 3). leaveRemarks is signed raw and sent encoded in Windows-31J. A null remark
        // becomes the text null in both passes, because StringBuilder.append and String.valueOf
        // both turn null into "null".
        String securityKey = "YOUR_SIGNING_KEY";
		StringBuilder sb = new StringBuilder();
		sb.append("tenantCd=YOUR_TENANT_CD");
		sb.append("&shopCd=9999");
		sb.append("&netShopMemberId=");
		sb.append(netShopMemberId);
		sb.append("&delMember=");
		sb.append("1");
		sb.append("&leaveReasonId=");
		sb.append(Uri.encode(String.valueOf(reasonId)));
		sb.append("&leaveRemarks=");
		sb.append(leaveRemarks);
        sb.append(securityKey);
        String signing = md5(sb.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=YOUR_TENANT_CD");
        sb2.append("&shopCd=9999");
        sb2.append("&netShopMemberId=");
        sb2.append(netShopMemberId);
        sb2.append("&delMember=");
        sb2.append("1");
        sb2.append("&leaveReasonId=");
        sb2.append(Uri.encode(String.valueOf(reasonId)));
        try {
			sb2.append("&leaveRemarks=");
			String tmp = URLEncoder.encode(String.valueOf(leaveRemarks), "Windows-31J");
        	sb2.append(tmp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        sb2.append("&signing=");
        sb2.append(signing);
        Log.d("updMember query", sb2.toString());
        return "https://fsapi.point-service.jp/cpapi/delMember?" + sb2.toString();
	}

	// 来店ポイント
	public static String getGrantPointByDetailUrl(String memberId, String lazyUniqueId) {
		// Describes one zero-priced line item: detailNum=1, ItemCd1 set to lazyUniqueId, quantity
		// 1, and totals, prices and tax all 0. Only memberId and lazyUniqueId vary, and both are
		// sent unencoded.
		String securityKey = "YOUR_SIGNING_KEY";
		StringBuilder sb = new StringBuilder();
		sb.append("tenantCd=YOUR_TENANT_CD");
		sb.append("&shopCd=9999");
		sb.append("&memberId=");
		sb.append(memberId);
		sb.append("&amountTotalInTax=");
		sb.append(0);
		sb.append("&amountTotalNoTax=");
		sb.append(0);
		sb.append("&detailNum=");
		sb.append(1);
		sb.append("&ItemCd1=");
		sb.append(lazyUniqueId);
		sb.append("&unitPrice1=");
		sb.append(0);
		sb.append("&salesUnitPrice1=");
		sb.append(0);
		sb.append("&salesNum1=");
		sb.append(1);
		sb.append("&tax1=");
		sb.append(0);
		sb.append(securityKey);
        String signing = md5(sb.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=YOUR_TENANT_CD");
        sb2.append("&shopCd=9999");
        sb2.append("&memberId=");
		sb2.append(memberId);
		sb2.append("&amountTotalInTax=");
		sb2.append(0);
		sb2.append("&amountTotalNoTax=");
		sb2.append(0);
		sb2.append("&detailNum=");
		sb2.append(1);
		sb2.append("&ItemCd1=");
		sb2.append(lazyUniqueId);
		sb2.append("&unitPrice1=");
		sb2.append(0);
		sb2.append("&salesUnitPrice1=");
		sb2.append(0);
		sb2.append("&salesNum1=");
		sb2.append(1);
		sb2.append("&tax1=");
		sb2.append(0);
        sb2.append("&signing=");
        sb2.append(signing);
        Log.d("来店ポイント（購入ポイント付与） updMember query", sb2.toString());
        return "https://fsapi.point-service.jp/cpapi/getGrantPointByDetail?" + sb2.toString();
    }

	// 伝票ナンバー取得
	public static String getSlipNoUrl() {
        // Takes no input. The signature covers only tenantCd and shopCd plus the key, so every
        // call returns the same URL.
        String securityKey = "YOUR_SIGNING_KEY";
		StringBuilder sb = new StringBuilder();
		sb.append("tenantCd=YOUR_TENANT_CD");
		sb.append("&shopCd=9999");
		sb.append(securityKey);
        String signing = md5(sb.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=YOUR_TENANT_CD");
        sb2.append("&shopCd=9999");
        sb2.append("&signing=");
        sb2.append(signing);
        Log.d("伝票番号取得 getSlipNo query", sb2.toString());
        return "https://fsapi.point-service.jp/cpapi/getSlipNo?" + sb2.toString();
    }

	// 来店ポイント
	public static String updPurchasePointByDetailUrl(
			String memberId,
			String slipDate,
			String posNo,
			String pointId,
			String baseGrantPoint,
			String specialGrantPoint,
			String lazyUniqueId,
			String couponInfo,
			String slipNo) {
		// slipNo is placed between posNo and pointId in both passes, not last as it is passed in.
		// lazyUniqueId fills both ItemCd1 and JanCd1. In the query only couponInfo is URL-encoded;
		// the dates, numbers and point counts, all passed as strings, go in raw.
		String securityKey = "YOUR_SIGNING_KEY";
		StringBuilder sb = new StringBuilder();
		sb.append("tenantCd=YOUR_TENANT_CD");
		sb.append("&shopCd=9999");
		sb.append("&memberId=");
		sb.append(memberId);
		sb.append("&slipDate=");
		sb.append(slipDate);
		sb.append("&posNo=");
		sb.append(posNo);
		sb.append("&slipNo=");
		sb.append(slipNo);
		sb.append("&pointId=");
		sb.append(pointId);
		sb.append("&baseGrantPoint=");
		sb.append(baseGrantPoint);
		sb.append("&specialGrantPoint=");
		sb.append(specialGrantPoint);
		sb.append("&detailNum=");
		sb.append(1);
		sb.append("&ItemCd1=");
		sb.append(lazyUniqueId);
		sb.append("&JanCd1=");
		sb.append(lazyUniqueId);
		sb.append("&ItemName1=");
		sb.append(couponInfo);
		sb.append("&unitPrice1=");
		sb.append(0);
		sb.append("&salesUnitPrice1=");
		sb.append(0);
		sb.append("&salesNum1=");
		sb.append(1);
		sb.append("&tax1=");
		sb.append(0);
		sb.append(securityKey);
        String signing = md5(sb.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=YOUR_TENANT_CD");
        sb2.append("&shopCd=9999");
        sb2.append("&memberId=");
        sb2.append(memberId);
        sb2.append("&slipDate=");
        sb2.append(slipDate);
        sb2.append("&posNo=");
        sb2.append(posNo);
        sb2.append("&slipNo=");
        sb2.append(slipNo);
        sb2.append("&pointId=");
        sb2.append(pointId);
        sb2.append("&baseGrantPoint=");
        sb2.append(baseGrantPoint);
        sb2.append("&specialGrantPoint=");
        sb2.append(specialGrantPoint);
		sb2.append("&detailNum=");
		sb2.append(1);
		sb2.append("&ItemCd1=");
		sb2.append(lazyUniqueId);
		sb2.append("&JanCd1=");
		sb2.append(lazyUniqueId);
		try {
			sb2.append("&ItemName1=");
			// Unlike getAppId and insMember, spaces here stay as '+'.
			String tmp = URLEncoder.encode(String.valueOf(couponInfo), "Windows-31J");
			sb2.append(tmp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb2.append("&unitPrice1=");
		sb2.append(0);
		sb2.append("&salesUnitPrice1=");
		sb2.append(0);
		sb2.append("&salesNum1=");
		sb2.append(1);
		sb2.append("&tax1=");
		sb2.append(0);
		sb2.append("&signing=");
        sb2.append(signing);
        Log.d("来店ポイント（購入ポイント付与） updMember query", sb2.toString());
        return "https://fsapi.point-service.jp/cpapi/updPurchasePointByDetail?" + sb2.toString();
	}

	//  付与ポイント確定
	public static String fixGrantPointUrl(String memberId, String slipNo) {
		// The signed text ends with &userCd= followed directly by the key. That equals an empty
		// userCd value plus the key, which matches the query sending userCd=.
		String securityKey = "YOUR_SIGNING_KEY";
		StringBuilder sb = new StringBuilder();
		sb.append("tenantCd=YOUR_TENANT_CD");
		sb.append("&shopCd=9999");
		sb.append("&memberId=");
		sb.append(memberId);
		sb.append("&slipNo=");
		sb.append(slipNo);
		sb.append("&userCd=");
		sb.append(securityKey);
        String signing = md5(sb.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=YOUR_TENANT_CD");
        sb2.append("&shopCd=9999");
        sb2.append("&memberId=");
		sb2.append(memberId);
		sb2.append("&slipNo=");
		sb2.append(slipNo);
        sb2.append("&userCd=");
        sb2.append("");
        sb2.append("&signing=");
        sb2.append(signing);
        Log.d("付与ポイント確定 fixGrantPoint query", sb2.toString());
        return "https://fsapi.point-service.jp/cpapi/fixGrantPoint?" + sb2.toString();
	}
	
	/**
	 * Returns the MD5 of the input's MS932 bytes as 32 lowercase hex characters, two per byte. If
	 * MD5 is unavailable it returns an empty string.
	 */
	public static String md5(String string) {
		try {   
			MessageDigest digest = MessageDigest.getInstance("MD5");  
			try {
				digest.update(string.getBytes("MS932"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte[] hash = digest.digest(); 
			
			StringBuilder builder = new StringBuilder();
			for(byte b: hash) {         
				// b & 0xff widens the signed byte to 0..255, so -1 gives ff instead of ffffffff.
				// toHexString drops leading zeros, so 10 gives a, which the loop pads to 0a.
				String s = Integer.toHexString(b & 0xff);            
				while (s.length() < 2) {
					s = "0" + s;
				}
				builder.append(s);
			}
			return builder.toString();
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	/*
	 * XMLを解析し、引数のタグの中身を取り出す。
	 */
	public static String searchXmlTag(String xml, String tagName) {
		// Walks the pull-parser events and returns the text of the first element named tagName. If
		// none exists or parsing fails, it returns an empty string. nextText only succeeds on an
		// element holding text alone; one with child elements throws, and the catch leaves the
		// result empty.
		Log.d("parseXml", "Start");
		XmlPullParser parser = Xml.newPullParser();
		String value = "";
		try {
			parser.setInput(new StringReader(xml));
		} catch (XmlPullParserException e) {
			Log.d("parseXml", "Error");
		}
		try {
			int eventType = parser.getEventType();            		
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && tagName.equals(parser.getName())) {
					value = parser.nextText();
					Log.d("parseXml", value);
					// break keeps the first match; later elements with the same name are ignored.
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.d("parseXml", "Error");
		}
		return value;
	}
}
