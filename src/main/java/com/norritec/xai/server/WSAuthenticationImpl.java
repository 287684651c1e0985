/*
 * Decides whether a web service caller is authenticated, either from the security token in a
 * request document or from a raw HTTP Authorization header. A caller can be checked in one of two
 * ways. The first only checks that the user ID exists in the SC_USER table, inside a new framework
 * session. The second posts a SOAP Ping command to the classic server URL found through JNDI and
 * accepts the caller when the reply has no SOAP fault. The system option
 * systemAuthenticationProfile chooses between the two, and each result is returned in an
 * AuthenticationResponse.
 */
package com.norritec.xai.server;

import com.norritec.base.api.service.RequestContext;
import com.norritec.base.support.context.FrameworkSession;
import com.norritec.base.support.context.SessionExecutable;
import com.norritec.base.support.context.SessionHolder;
import com.norritec.shared.common.Base64Encoder;
import com.norritec.shared.common.HibernateHelper;
import com.norritec.shared.common.StringUtilities;
import com.norritec.xai.servlet.WebServiceUserTokenAuthExtractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;

import org.dom4j.Document;

public class WSAuthenticationImpl implements WSAuthentication
{
    /**
     * Size in chars of the read buffer in getResponse, and the starting capacity of the buffer
     * that collects the reply.
     */
    private static final int BUFFER_SIZE_INT = 1028;

    /**
     * Handles WS-Security authentication of the request message and returns the authentication result, which determines
     * if the user is authenticated.
     *
     * @param request The request Document (could be either SOAP or non-SOAP request)
     * @return AuthenticationResponse with the results of the authentication.
     * @throws Exception Exception encountered during application. Exceptions related to authentication fail will not
     *             raise exceptions, but authenticated result will be false.
     */
    public AuthenticationResponse authenticate(Document request) throws Exception
    {
        AuthenticationResponse response = new AuthenticationResponse();

        // The extractor parses the request document once; the flag, namespaces, user, password and
        // password type below are all read from it.
        WebServiceUserTokenAuthExtractor webServiceAuthExtractor = new WebServiceUserTokenAuthExtractor(request);

        boolean isAuthInfoSupplied = webServiceAuthExtractor.isAuthInfoSupplied();
        response.setAuthInfoSupplied(isAuthInfoSupplied);
        response.setSoapNamespace(webServiceAuthExtractor.getSoapNamespace());
        response.setWsseNamespace(webServiceAuthExtractor.getWsseNamespace());

        if (isAuthInfoSupplied)
        {
            String sUser = webServiceAuthExtractor.getUserId();

            // Set the user ID in the response
            response.setUser(sUser);

            String sPassword = webServiceAuthExtractor.getPassword();
            String sPasswordType = webServiceAuthExtractor.getPasswordType();

            ServerUtil serverUtil = AuthenticationUtil.getServerUtil();

            // Used as is when no ServerUtil is available, so full validation is the default.
            String sAuthenticationOption = "FULL";

            if (serverUtil != null)
            {
                sAuthenticationOption = serverUtil.getServerOption("systemAuthenticationProfile");
            }

            // A server with no systemAuthenticationProfile value rejects every caller that
            // supplies credentials.
            if (sAuthenticationOption == null)
            {
                response.setValid(false);
            }
            else if (sAuthenticationOption.equals("USER"))
            {
                // USER profile: only the trimmed user ID is checked against SC_USER, and the
                // password is ignored. A null user becomes "".
                response.setValid(handleOnlyUserOption(sUser == null ? "" : sUser.trim()));
            }
            else
            {
                // Any profile other than USER, including FULL, sends trimmed credentials to the
                // classic server. Null values become "", so an absent password fails at once in
                // handleFullValidationOption.
                response.setValid(
                    handleFullValidationOption(sUser == null ? "" : sUser.trim(),
                        sPassword == null ? "" : sPassword.trim(), sPasswordType == null ? "" : sPasswordType.trim()));
            }
        }

        return response;
    }

    /**
     * Handles authentication of un-parsed HTTP header information, e.g. "Basic <encodedString>".
     * Returns an instance of AuthenticationResponse with the authenticated results of the request.
     *
     * @param sHeaderInformation the header information.
     * @return the authentication response
     * @throws Exception the exception
     */
    public AuthenticationResponse authenticateHTTPHeaderInformation(String sHeaderInformation) throws Exception
    {
        AuthenticationResponse response = new AuthenticationResponse();

        // The header path never reports auth info as supplied, even when the header is valid.
        response.setAuthInfoSupplied(false);

        if (StringUtilities.isBlankOrNull(sHeaderInformation))
        {
            response.setValid(false);
            return response;
        }

        String sURL;
        InitialContext initialContext;
        String sRequestXML;
        String sXAIPing;
        URLConnection urlConnection;

        // The user comes only from a Basic header. Other schemes leave the user as "" but the
        // header is still forwarded below.
        response.setUser(getUser(sHeaderInformation));

        /*
         * Use an initial context to get the service url from the java bindings
         */
        initialContext = new InitialContext();
        // Unlike handleFullValidationOption, a failed lookup or connection here is thrown to the
        // caller rather than turned into an invalid result.
        sURL = (String) initialContext.lookup("java:comp/env/ClassicServerURL");

        sRequestXML = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\">"
            + "<SOAP-ENV:Body>" + "<ServerCommand>" + "<Command command=\"Ping\"/>" + "</ServerCommand>"
            + "</SOAP-ENV:Body>" + "</SOAP-ENV:Envelope>";

        urlConnection = connectToTheURL(sURL);
        // The caller's header is forwarded unchanged, so the classic server does the actual
        // credential check.
        urlConnection.setRequestProperty("Authorization", sHeaderInformation);

        sendTheRequest(sRequestXML, null, urlConnection);

        // The classic server refuses wrong credentials with status 401: an invalid response, not
        // an I/O failure.
        sXAIPing = ((HttpURLConnection) urlConnection).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED
            ? null : getResponse(urlConnection);

        // The reply is valid only if it exists and contains no "SOAP-ENV:Fault" text anywhere;
        // indexOf > -1 means a fault was found.
        if ((sXAIPing == null) || (!(sXAIPing.indexOf("SOAP-ENV:Fault") <= -1)))
        {
            response.setValid(false);
        }
        else
        {
            response.setValid(true);
        }

        return response;
    }

    /**
     * Returns true when at least one SC_USER row has the given ID. The caller owns the connection,
     * which is left open.
     */
    public boolean isUserValid(Connection conn, String user) throws SQLException
    {
        boolean isValid = false;
        String sql = "SELECT USER_ID FROM SC_USER WHERE USER_ID= ?";
        PreparedStatement preparedStatement = conn.prepareStatement(sql);
        try
        {
            // The ID is right-padded to a width of 8 before binding, so short IDs are compared in
            // that padded form.
            preparedStatement.setString(1, StringUtilities.padRight(user, 8));
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next())
            {
                isValid = true;
            }
        }
        finally
        {
            // Closing the statement closes its result set.
            preparedStatement.close();
        }
        return isValid;
    }

    /**
     * Runs the SC_USER lookup in a new framework session whose request context carries the user
     * being checked and the server language.
     */
    private boolean handleOnlyUserOption(final String sUser)
    {
        final ServerUtil serverUtil = AuthenticationUtil.getServerUtil();
        SessionExecutable executable = new SessionExecutable()
        {

            public Object execute() throws Exception
            {
                FrameworkSession frameworkSession = (FrameworkSession) SessionHolder.getSession();

                // The connection is taken from the Hibernate session of the framework session
                // opened by doInNewSession.
                Connection conn = HibernateHelper.getConnection(frameworkSession.getHibernateSession());

                boolean isValid = false;

                try
                {
                    // No connection, or a SQLException from the query, leaves the result false.
                    if (conn != null)
                    {
                        isValid = isUserValid(conn, sUser);
                    }
                }
                catch (SQLException e)
                {
                }

                return isValid;
            }

        };

        // create the RequestContext:
        RequestContext requestContext = new RequestContext();
        requestContext.setUserId(sUser);
        requestContext.setLanguageCode(serverUtil.getServerOption("language"));
        // Warnings are ignored so they do not interrupt this lookup.
        requestContext.ignoreWarnings(true);

        // execute the SessionExecutable in a new session:
        return (Boolean) executable.doInNewSession(requestContext);
    }

    /**
     * Accepts the user only if a Ping sent with these credentials gets back a non-null reply that
     * has no SOAP fault.
     */
    private boolean handleFullValidationOption(String sUser, String sPassword, String sPasswordType)
    {
        // An empty password fails without any network call.
        if (StringUtilities.isEmptyOrNull(sPassword))
        {
            return false;
        }

        String sURL;
        InitialContext initialContext;
        String sRequestXML;
        String sXAIPing;

        try
        {
            /*
             * Use an initial context to get the service url from the java bindings
             */
            initialContext = new InitialContext();
            sURL = (String) initialContext.lookup("java:comp/env/ClassicServerURL");

            sRequestXML = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\">"
                + "<SOAP-ENV:Body>" + "<ServerCommand>" + "<Command command=\"Ping\"/>" + "</ServerCommand>"
                + "</SOAP-ENV:Body>" + "</SOAP-ENV:Envelope>";

            // A null reply means the URL was missing or an I/O error occurred.
            sXAIPing = callXAIServer(sUser.trim(), sPassword.trim(), sURL, sRequestXML);

            if (sXAIPing == null)
            {
                return false;
            }
            if (!(sXAIPing.indexOf("SOAP-ENV:Fault") <= -1))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // Any other failure, such as a failed JNDI lookup or a bad URL, counts as an invalid
            // login rather than an error.
            return false;
        }

        return true;
    }

    /**
     * Posts the request with Basic credentials and returns the reply text, or null when there is
     * no URL or an IOException occurs.
     */
    private String callXAIServer(String sUser, String sPassword, String sURL, String sRequestXML)
    {
        URLConnection urlConnection;
        String sResponse;

        if (sURL == null)
        {
            // If the server path cannot be determined, the value is null.
            return null;
        }

        try
        {
            urlConnection = connectToTheURL(sURL);
            setAuthentication(sUser, sPassword, urlConnection);

            sendTheRequest(sRequestXML, null, urlConnection);
            sResponse = getResponse(urlConnection);
        }
        catch (IOException e)
        {
            return null;
        }

        return sResponse;
    }

    private String getResponse(URLConnection urlConnection) throws IOException
    {
        // No charset is given, so the reply is decoded with the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

        /* Read XML response from server */
        char[] readBuf = new char[BUFFER_SIZE_INT];
        StringBuffer responseBuf = new StringBuffer(BUFFER_SIZE_INT);

        int length;

        try
        {
            // Reads until end of stream, so the whole reply body is returned as one string; the
            // reader is closed even if a read fails.
            while ((length = in.read(readBuf)) != -1)
            {
                responseBuf.append(readBuf, 0, length);
            }
        }
        finally
        {
            in.close();
        }

        /* all done, return the result */
        return responseBuf.toString();
    }

    private void sendTheRequest(String sRequestXML, String pCookieHeaderValue, URLConnection urlConnection)
        throws IOException
    {
        /*
         * We must specify the content-type in order to distinguish between regular form-encoded data and SOAP XML
         * data...
         */
        urlConnection.setRequestProperty("Content-Type", "text/plain");

        if (pCookieHeaderValue != null)
        {
            urlConnection.setRequestProperty("Cookie", pCookieHeaderValue);
        }

        /* post the data */
        PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
        // Closing the writer finishes the request body. It must come before the reply or status
        // code is read.
        out.print(sRequestXML);
        out.close();
    }

    /**
     * Builds the standard Basic scheme value from "user:password". With a null user no
     * Authorization header is set.
     */
    private void setAuthentication(String sUser, String sPassword, URLConnection urlConnection)
    {
        if (sUser != null)
        {
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode(sUser + ":" + sPassword));
        }
    }

    private URLConnection connectToTheURL(String sURL) throws MalformedURLException, IOException
    {
        /* Set up the URL */
        URL execURL = new URL(sURL);
        // openConnection does not connect yet, so request headers can still be added by the
        // callers until the output stream is opened.
        URLConnection urlConnection = execURL.openConnection();
        urlConnection.setAllowUserInteraction(false);
        // With output enabled, an HTTP connection sends the body as a POST.
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);

        return urlConnection;
    }

    /**
     * Returns the user name from a Basic header, or "" for null input, other schemes, a missing
     * payload or decoded text without a colon.
     */
    private String getUser(String headerString)
    {
        // The string is not encrypted in this case, get the user name and
        // password
        if (headerString == null)
        {
            return "";
        }

        // 6 is the length of "Basic ", so the length check below requires at least one char after
        // the scheme.
        int posAfterBasic = 6;
        int iBasicPos = posAfterBasic;

        // Check for Basic authentication
        if (headerString.startsWith("Basic "))
        {
            // Make sure there is a string there
            if (headerString.length() >= (iBasicPos + 1))
            {
                // Because the header starts with "Basic ", the first space is at index 5 and the
                // payload starts at index 6.
                iBasicPos = headerString.indexOf(" ");

                if (iBasicPos == -1)
                {
                    return "";
                }

                String encodedStr = headerString.substring(iBasicPos + 1);
                headerString = com.norritec.shared.common.Base64Encoder.decode(encodedStr);

                // Search for the : sign
                int iSeperator = headerString.indexOf(':');

                if (iSeperator < 0)
                {
                    return "";
                }

                // For example, decoded text "user1:secret" gives "user1". Only text before the
                // first colon is kept, so the password is never returned.
                return headerString.substring(0, iSeperator);
            }
        }
        return "";
    }

    /**
     * Builds a SOAP fault with a wsse:FailedAuthentication code, using the SOAP and WSSE
     * namespaces taken from the request by authenticate.
     */
    public String getAuthenticationSoapFault(AuthenticationResponse response)
    {
        String soapNamespace = response.getSoapNamespace();
        String wsseNamespace = response.getWsseNamespace();
        return "<soap:Envelope xmlns:soap=\"" + soapNamespace + "\" xmlns:wsse=\"" + wsseNamespace + "\">\n"
            + "  <soap:Header/>\n" + "  <soap:Body>\n" + "    <soap:Fault>\n"
            + "       <faultcode>wsse:FailedAuthentication</faultcode>\n"
            + "       <faultstring>The security token could not be authenticated or authorized</faultstring>\n"
            + "   </soap:Fault>\n" + "  </soap:Body>\n" + "</soap:Envelope>";
    }

}
