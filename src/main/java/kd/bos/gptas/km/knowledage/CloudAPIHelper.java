/*
 * Builds the signed headers used to call the knowledge API. The signature is an HMAC-SHA256 over
 * the upper-cased method, the URL-encoded path, the sorted query parameters and the lower-cased
 * signed header lines. The client id and signing key are read from cached application parameters
 * on every request. The timestamp and nonce that are signed are the same values that are sent, so
 * both must come from the same map.
 */
package kd.bos.gptas.km.knowledage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.param.AppParam;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.http.client.methods.RequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudAPIHelper {

    private static final Logger log = LoggerFactory.getLogger(CloudAPIHelper.class);


    /**
     * Returns an HttpClient builder for a GET when the method is "get" in any case, and a POST
     * otherwise, carrying the same signing headers as getGetRequestHeader.
     */
    public RequestBuilder getRequestBuilder(String method, String root, String url, String queryString) {
        RequestBuilder requestBuilder;

        if ("get".equalsIgnoreCase(method)) {
            requestBuilder = RequestBuilder.get(root + url + "?" + queryString);
        } else {
            requestBuilder = RequestBuilder.post(root + url + "?" + queryString);
        }

        String header = "X-Api-TimeStamp,X-Api-Nonce";
        Map<String,String> headerMap = new HashMap<>();
        headerMap.put("X-Api-TimeStamp",String.valueOf((new Date()).getTime()));
        // The nonce is a random integer from 1 to 100.
        headerMap.put("X-Api-Nonce", String.valueOf(new SecureRandom().nextInt(100) + 1));

        headerMap.forEach((k, v) -> requestBuilder.setHeader(k, v));

        requestBuilder.setHeader("X-Api-ClientID", getAppParam("clientid"));
        requestBuilder.setHeader("X-Api-Auth-Version", "2.0");
        requestBuilder.setHeader("X-Api-SignHeaders", header);

        String sigStr = null;
        try {
            sigStr = getSignStr(method, url, queryString, header, headerMap, getAppParam("signkey"));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        requestBuilder.setHeader("X-Api-Signature", sigStr);

        return requestBuilder;
    }

    /**
     * Copies the query parameters into the header map as well, then adds the timestamp, nonce,
     * client id, auth version and the list of signed header names. The signature header is added
     * only when it is not blank.
     */
    public Map<String, String> getGetRequestHeader(String seriesCode, int page, String domain, String url, String queryString) {
        Map<String, String> header = new HashMap<>();
        header.put("category_code", "developer01");
        header.put("series_code", seriesCode);
        header.put("page", String.valueOf(page+1));
        header.put("pageSize", "50");
        header.put("domain", domain);

        Map<String,String> signMap = new HashMap<>();
        signMap.put("X-Api-TimeStamp",String.valueOf((new Date()).getTime()));
        signMap.put("X-Api-Nonce", String.valueOf(new SecureRandom().nextInt(100) + 1));
        header.putAll(signMap);

        header.put("X-Api-ClientID", getAppParam("clientid"));
        header.put("X-Api-Auth-Version", "2.0");
        header.put("X-Api-SignHeaders", "X-Api-TimeStamp,X-Api-Nonce");

        try {
            String sigStr = getSignStr("get", url, queryString,"X-Api-TimeStamp,X-Api-Nonce", signMap, getAppParam("signkey"));
            if (StringUtils.isNotBlank(sigStr)) {
                header.put("X-Api-Signature", sigStr);
            }
            return header;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws when queryString yields no parameters at all, because removing the trailing "&" would
     * then fail on an empty builder.
     */
    public String getSignStr(
            String method,
            String url,
            String queryString,
            String header,
            Map<String,String> headerMap,
            String secret
    )
            throws  UnsupportedEncodingException,
            NoSuchAlgorithmException,
            InvalidKeyException {
        // Parameters are sorted as whole "key=value" strings; for example "page=1" sorts before
        // "pageSize=50" because '=' comes before 'S'.
        String[] queryParams = queryString.split("&");
        Arrays.sort(queryParams);
        StringBuilder newQueryString = new StringBuilder();
        for (String s : queryParams) {
            String[] keyValue = s.split("=");
            // A parameter without "=" is signed with an empty value, so "flag" becomes "flag=".
            if (keyValue.length == 0) {
                continue;
            }
            String key = URLEncoder.encode(keyValue[0], "UTF-8");
            String value = "";
            if (keyValue.length >= 2) {
                value = URLEncoder.encode(keyValue[1], "UTF-8");
            }
            newQueryString.append(key).append("=").append(value).append("&");
        }
        StringBuilder newHeader = new StringBuilder();
        String[] headerNames = header.split(",");
        Arrays.sort(headerNames);
        for (String s : headerNames) {
            // Header names are lower-cased only in the signed text; the values are looked up with
            // the names exactly as written in the header list.
            newHeader.append(s.toLowerCase()).append(":").append(headerMap.get(s)).append("\n");
        }

        // For a GET to "/knowledge/productKnowledge", the text starts
        // "GET\n%2Fknowledge%2FproductKnowledge\n", followed by the sorted query and then
        // "x-api-nonce:…\nx-api-timestamp:…\n".
        String stringToSign = method.toUpperCase() + "\n"
                + URLEncoder.encode(url, "UTF-8") + "\n"
                + newQueryString.substring(0, newQueryString.length() - 1) + "\n"+newHeader;
        Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
        byte[] keyBytes = secret.getBytes();
        hmacSHA256.init(new SecretKeySpec(keyBytes, 0, keyBytes.length, "HmacSHA256"));
        byte[] results = hmacSHA256.doFinal(stringToSign.getBytes());
        // The 32-byte digest becomes 64 hex characters, and Base64 of those characters gives the
        // 88-character signature.
        return new String(Base64.getEncoder().encode(byteArrayToHexString(results).getBytes()));
    }
    private String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF makes negative bytes positive, so -1 becomes "ff". Single digits
            // are left-padded, so 10 becomes "0a".
            String byteHex = Integer.toHexString(b & 0xFF);
            if (byteHex.length() == 1) {
                hex.append("0");
            }
            hex.append(byteHex);
        }
        return hex.toString();
    }


    /**
     * Reads the cached parameters for a fixed application id at the root organisation, with view
     * type "15".
     */
    private static Map<String, Object> getAppParam(){
        AppParam appParam = new AppParam();
        appParam.setAppId("3V/T0S8J3=5O");
        long rootOrgId = ((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId();
        appParam.setOrgId(rootOrgId);
        appParam.setViewType("15");
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    private static String getAppParam(String key) {
        Map<String, Object> appParam = getAppParam();
        Object paramValue = appParam.get(key);
        // A missing or blank parameter becomes "", so requests go out with empty credentials and
        // no exception is thrown here.
        if (StringUtils.isBlank(paramValue)) {
            return "";
        } else if ("signkey".equals(key)) {
            // For the signing key, the first seven characters are dropped and the rest is passed
            // to Encrypters.decode.
            return Encrypters.decode(((String)paramValue).substring(7));
        }
        return (String) paramValue;
    }
}
