// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// its content loader's multipart upload, a real HTTP POST through Apache HttpClient.
package com.brilabex.resources.content;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.brilabex.common.interfaces.IRepository;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public class ContentLoader
{
    // posts the repository file and each field of partsToSend (an InfoTable) as parts; answers the response body
    public JSONObject PostMultipart(String url, String repository, String pathOnRepository, Object partsToSend, String username, String password,
            JSONObject headers, Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain,
            Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception
    {
        Object thing = EntityUtilities.findEntity(repository, BrilabexRelationshipTypes.Thing);
        if (!(thing instanceof IRepository))
            throw new IllegalArgumentException("Repository not found [" + repository + "]");
        File file = new File(((IRepository) thing).getRootPath(), pathOnRepository);
        if (!file.isFile())
            throw new FileNotFoundException("File not found in repository " + repository + " [" + pathOnRepository + "]");

        MultipartEntityBuilder parts = MultipartEntityBuilder.create().addBinaryBody("file", file);
        if (partsToSend instanceof InfoTable)
            for (ValueCollection row : ((InfoTable) partsToSend).getRows())
                for (Map.Entry<String, Object> field : row.entrySet())
                    parts.addTextBody(field.getKey(), String.valueOf(field.getValue()));
        HttpPost post = new HttpPost(url);
        post.setEntity(parts.build());
        if (headers != null)
            for (String name : headers.keySet())
                post.addHeader(name, headers.optString(name));

        HttpClientBuilder client = HttpClientBuilder.create();
        if (timeout != null)
        {
            int millis = (int) (timeout * 1000);
            client.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis).build());
        }
        if (Boolean.TRUE.equals(ignoreSSLErrors))
            client.setSSLContext(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        if (Boolean.TRUE.equals(useProxy))
            client.setProxy(new HttpHost(proxyHost, proxyPort, proxyScheme));
        if (username != null)
        {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, Boolean.TRUE.equals(useNTLM)
                    ? new NTCredentials(username, password, workstation, domain) : new UsernamePasswordCredentials(username, password));
            client.setDefaultCredentialsProvider(credentials);
        }

        try (CloseableHttpClient http = client.build(); CloseableHttpResponse response = http.execute(post))
        {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            if (status < 200 || status > 299)
                throw new IOException("HTTP " + status + " from " + url + ": " + body);
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        }
    }
}
