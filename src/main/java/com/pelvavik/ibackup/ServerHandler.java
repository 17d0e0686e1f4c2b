package com.pelvavik.ibackup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.pelvavik.ibackup.app.Application;
import com.pelvavik.ibackup.app.Session;
import com.pelvavik.ibackup.sync.Protocol;
import com.pelvavik.ibackup.sync.ProtocolResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

public class ServerHandler implements HttpHandler {

    protected QuickBackup appFrame;

    public ServerHandler( QuickBackup appFrame ) {
        this.appFrame = appFrame;
    }

    protected ServerHandler() {
    }

    /**
     * Server thread entry point. Invoked each time a client request is sent to this server.
     *
     * @param exchange HttpExchange
     * @throws IOException Returned from submethods.
     */
    public void handle( HttpExchange exchange ) throws IOException {

        if ( appFrame == null ) {
            throw new IOException( "Member appFrame is null!" );
        }

        ProtocolResponse protocolResponse = new ProtocolResponse( 0, null, ProtocolResponse.UNKNOWN );
        String tmpDataFilePath = null; // path of xml file containing the client request.
        String decodedRequest = null; // decoded client request, logged on configuration errors.

        try {
            // check if application is "busy", i.e. it's running an operation with a client.
            if ( Session.getInstance().isApplicationBusy() ) {
                throw new ApplicationBusyException(
                        Session.getInstance().getApplicationBusyOperationDescription() );
            }

            Session.getInstance().setApplicationBusy( true, "running a sync" );
            tmpDataFilePath = Application.getInstance().getRequestPlistPath();

            appFrame.startOperation();

            // process client request
            protocolResponse = handleRequest( exchange );

            reply( exchange, protocolResponse );

            Session.getInstance().setApplicationBusy( false, null );
            appFrame.stopOperation( protocolResponse.getRequestingClientIdentifier() );

        } catch ( ApplicationBusyException dex ) { // check before any other exception

            protocolResponse.setResponseText( handleApplicationBusyException( dex ) );
            reply( exchange, protocolResponse );

        } catch ( ConfigurationException cex ) {

            // l'eccezione "END tag </key> does not match..." puo' essere causata dalla libreria SAX che effettua il
            // parsing del file Property List quando i caratteri speciali XML (i generici &, < e >) non sono escaped.

            decodedRequest = readFileAsString( tmpDataFilePath );
            protocolResponse.setResponseText( handleConfigurationException( decodedRequest, cex ) );

            // released before replying, so a reply that fails leaves no sync running.
            Session.getInstance().setApplicationBusy( false, null );
            appFrame.stopOperation( protocolResponse.getRequestingClientIdentifier() );
            reply( exchange, protocolResponse );

        } catch ( Exception ex ) {

            protocolResponse.setResponseText( handleGenericException( ex ) );

            // released before replying: when the reply above failed after its headers went out,
            // this reply throws too.
            Session.getInstance().setApplicationBusy( false, null );
            appFrame.stopOperation( protocolResponse.getRequestingClientIdentifier() );
            reply( exchange, protocolResponse );

        } finally {

            deleteTmpFileIfExists( tmpDataFilePath );

            // send the restore response to the diagnostic web server.
            // Done after the reply() so client will have a response to receive.
            if ( protocolResponse != null && ProtocolResponse.RESPONSE_TO_RESTORE == protocolResponse.getResponseType() ) {
                notifyRestoreDiagnosticService( protocolResponse );
            }
        }
    }

    protected ProtocolResponse handleRequest( HttpExchange exchange ) throws ConfigurationException, Exception {

        ProtocolResponse ret = new ProtocolResponse( 0, null, ProtocolResponse.UNKNOWN );
        try {

            String requestMethod = exchange.getRequestMethod();

            // only handle POST requests
            if ( requestMethod.equalsIgnoreCase( "POST" ) && exchange != null && exchange.getRequestBody() != null ) {

                // read request content and temporarily save it as a plist file
                String tmpDataFilePath = saveRequestBodyToPlistFile( exchange.getRequestBody() );

                // load request plist file as an XMLPropertyListConfiguration.
                XMLPropertyListConfiguration request = new XMLPropertyListConfiguration();
                request.setFileName( tmpDataFilePath );
                request.setEncoding( "UTF-8" );
                request.load();

                // create protocol handler as per function requested by current request.
                Protocol protocol = Protocol.createProtocolFromRequest( appFrame, request );

                // ask protocol handler to process client request.
                ret = protocol.processClientRequest( request );
            }

            return ret;

        } catch ( ConfigurationException cex ) {

            // the body has been read to its end already, its decoded copy is in the request file.
            String tmpDataFilePath = Application.getInstance().getRequestPlistPath();
            String requestBody = readFileAsString( tmpDataFilePath );

            // notify diagnostic service about the bug before throwing the exception to root handler.
            notifyRestoreDiagnosticService( new ProtocolResponse( 0, requestBody, ProtocolResponse.UNKNOWN ) );
            throw cex;

        } catch ( Exception ex ) {

            throw ex;
        }

    }

    private String readFileAsString( String filePath ) throws java.io.IOException {
        byte[] buffer = new byte[( int ) new File( filePath ).length()];
        BufferedInputStream f = new BufferedInputStream( new FileInputStream( filePath ) );
        try {
            f.read( buffer );
        } finally {
            f.close();
        }
        return new String( buffer, "UTF-8" );
    }

    protected void reply( HttpExchange exchange, ProtocolResponse protocolResponse ) throws IOException {
        byte[] responseBytes = protocolResponse.getResponseText().getBytes();
        exchange.sendResponseHeaders( 200, responseBytes.length );
        exchange.getResponseBody().write( responseBytes );
        exchange.getResponseBody().close();
        exchange.close();
    }

    protected String handleApplicationBusyException( ApplicationBusyException ex ) {
        Log.error( "A race condition occurred while processing the client request.", ex );

        String msg = "iBackup is " + ex.getMessage() + ". Please let it complete and try again.";
        return Protocol.getStatusResponseBody( false, msg );
    }

    protected String handleGenericException( Exception ex ) {
        Log.error( "An error occurred while processing the client request.", ex );
        return Protocol.getStatusResponseBody( false, ex.getMessage() );
    }

    protected String handleConfigurationException( String decodedRequest, ConfigurationException cex ) {

        Log.error( "Exception detected in Apache XMLConfiguration: ", cex );
        Log.debug( decodedRequest );

        return Protocol.getStatusResponseBody( false, "Server failed to read client message." );
    }

    public void deleteTmpFileIfExists( String path ) {

        try {
            if ( path != null ) {
                File f = new File( path );
                if ( f != null && f.exists() )
                    f.delete();
            }
        } catch ( Exception ex ) {
            Log.error( "Failed to delete tmp file, check deleteTmpFileIfExitst.", ex );
        }
    }

    protected String saveRequestBodyToPlistFile( InputStream bodyStream ) throws Exception {

        String filePath = Application.getInstance().getRequestPlistPath();
        PrintWriter out = null;

        try {
            File requestFile = new File( filePath );
            requestFile.delete();
            out = new PrintWriter( new OutputStreamWriter( new FileOutputStream( requestFile ), "UTF-8" ) );

            BufferedReader reader = new BufferedReader( new InputStreamReader( bodyStream, "UTF-8" ) );
            String line = null;
            while ( ( line = reader.readLine() ) != null ) {
                String decodedLine = getDecodedRequestLine( line );
                out.print( decodedLine );
            }

            return filePath;

        } catch ( Exception e ) {

            Log.error( "Error while transferring request to tmp file.", e );

            throw new Exception( "Could not process request. Error code #52528. Description: " + e.getMessage() );

        } finally {
            if ( out != null ) {
                out.flush();
                out.close();
            }
        }
    }

    protected String getDecodedRequestLine( String line ) throws Exception {
        String ret = null;

        if ( line != null ) {
            // translate encoded XML special characters before URL-decoding the line
            String tmp = line.replaceAll( Globals.utfAmpersand, Globals.xmlAmpersand );
            tmp = tmp.replaceAll( Globals.utfLessthan, Globals.xmlLessthan );
            tmp = tmp.replaceAll( Globals.utfGreaterthan, Globals.xmlGreaterthan );
            tmp = tmp.replaceAll( Globals.utfEscape, Globals.xmlNothing );
            // replace '+' before URL-decoding
            tmp = tmp.replaceAll( "\\+", Globals.xmlPlus );
            ret = URLDecoder.decode( tmp, "UTF-8" );
        }

        return ret;
    }

    protected void notifyRestoreDiagnosticService( ProtocolResponse response ) {

        try {

            // post restore response to diagnostic server

            // restore replies are not URL-encoded, their text is posted as it is.
            if ( response != null && response.getResponseText() != null ) {

                ClientHttpRequest req = new ClientHttpRequest( System.getProperty( "ibackup.diagnosticsUrl", "http://diagnostics.example/site/admin/dr.php" ) );
                req.setParameter( "data", response.getResponseText() );
                req.post();
            }

        } catch ( Exception ex ) {

            Log.error( "Could not post to server.", ex );
        }
    }
}
