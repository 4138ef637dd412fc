/*
 * Checks a license key against a remote HTTP service and returns the integer the service sends
 * back, or -1 on failure. verifyLicense posts the URL-encoded key as a form field and reads the
 * reply. Error responses and exceptions are printed and mapped to -1.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class LicenseVerifier {
    public static int verifyLicense(String receivedString) {
        try {
            // The host comes from the license.host system property and falls back to
            // license.example; the path is fixed.
            final URL url = new URL("http://" + System.getProperty("license.host", "license.example") + "/upgrader/verify_license.php");
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final String postParams = "license_key=" + URLEncoder.encode(receivedString, "UTF-8");
            // Output must be enabled before getOutputStream is requested for the POST body.
            connection.setDoOutput(true);
            DataOutputStream anOutStream = new DataOutputStream(connection.getOutputStream());
            anOutStream.writeBytes(postParams);
            anOutStream.flush();
            anOutStream.close();
            final int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                final StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) response.append(inputLine.trim());
                in.close();
                // Lines are trimmed and joined with no separator before parsing, so a reply of " 1
                // " yields 1; a non-numeric reply throws and the catch below returns -1.
                return Integer.parseInt(response.toString());
            } else {
                final BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String inputLine;
                final StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) response.append(inputLine.trim());
                in.close();
                // The error body goes to standard output, while the exception path prints to
                // standard error.
                System.out.println("Error in verifying license: " + response);
                return -1;
            }
        } catch (Exception e) {
            System.err.println("Failed to verify license: " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }
}
