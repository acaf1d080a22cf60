/*
 * Supplies a fixed, in-code SecurityConfiguration for the sqsaml-prefixed ESAPI interface instead
 * of one read from files. getInstance hands out one shared object, and every other method returns
 * a constant without reading or writing state, so answers never change between calls. Apart from
 * the character encoding and the encoder and logger class names, values are null, zero or false,
 * and the two setters keep nothing. Callers must therefore cope with null lists, strings, arrays,
 * files and streams.
 */
package org.opensaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import sqsaml.org.owasp.esapi.SecurityConfiguration;

/**
 * Dummy ESAPISecurityConfig
 */
public class ESAPISecurityConfig implements SecurityConfiguration {
    /**
     * Volatile so that a thread reading the field sees the fully constructed object once another
     * thread has stored it.
     */
    private static volatile SecurityConfiguration instance = null;

    /**
     * Takes the class lock on every call, not just the first; the null check inside the lock makes
     * this method create at most one instance even when threads call it at the same time.
     */
    public static SecurityConfiguration getInstance() {
        synchronized( ESAPISecurityConfig.class ) {
            if ( instance == null ) {
                instance = new ESAPISecurityConfig();
            }
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    public String getAccessControlImplementation() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getAdditionalAllowedCipherModes() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getAllowedExecutables() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getAllowedFileExtensions() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getAllowedFileUploadSize() {
        // Zero is returned here and in the other size, count, length and duration getters below;
        // nothing in this class replaces it with a default.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int getAllowedLoginAttempts() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getAllowMixedEncoding() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getAllowMultipleEncoding() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getApplicationName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getAuthenticationImplementation() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getCharacterEncoding() {
        // One of only three getters that return a non-null value; the other two are the encoder
        // and logger implementation class names.
        return "UTF-8";
    }

    /**
     * Always null, and setCipherTransformation below does not change that, since no field holds a
     * transformation.
     */
    public String getCipherTransformation() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getCombinedCipherModes() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getDefaultCanonicalizationCodecs() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getDigitalSignatureAlgorithm() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getDigitalSignatureKeyLength() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getDisableIntrusionDetection() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getEncoderImplementation() {
        // A fully qualified class name in the sqsaml-prefixed package, matching the prefix on the
        // imported SecurityConfiguration; a name in a different package would refer to a different
        // class.
        return "sqsaml.org.owasp.esapi.reference.DefaultEncoder";
    }

    /**
     * {@inheritDoc}
     */
    public String getEncryptionAlgorithm() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getEncryptionImplementation() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getEncryptionKeyLength() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public String getExecutorImplementation() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getFixedIV() {
        return null;
    }

    /**
     * All four cookie and session flags here and below return false regardless of request or
     * session.
     */
    public boolean getForceHttpOnlyCookies() {
        return false;
    }

    public boolean getForceHttpOnlySession() {
        return false;
    }

    public boolean getForceSecureCookies() {
        return false;
    }

    public boolean getForceSecureSession() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getHashAlgorithm() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getHashIterations() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public String getHttpSessionIdName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getHTTPUtilitiesImplementation() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getIntrusionDetectionImplementation() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getIVType() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getKDFPseudoRandomFunction() {
        return null;
    }

    public boolean getLenientDatesAccepted()  {
        return false;
    }

    public boolean getLogApplicationName() {
        return false;
    }

    public boolean getLogEncodingRequired() {
        return false;
    }

    public String getLogFileName() {
        return null;
    }

    public String getLogImplementation() {
        // Class name in the same sqsaml-prefixed package as the encoder; it must stay in step with
        // that prefix.
        return "sqsaml.org.owasp.esapi.reference.JavaLogFactory";
    }

    public int getLogLevel() {
        return 0;
    }

    public boolean getLogServerIP() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getMasterKey() {
        // Returns null rather than an empty array, so a caller must check for null before reading
        // its length; the salt below behaves the same way.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getMasterSalt() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getMaxHttpHeaderSize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int getMaxLogFileSize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int getMaxOldPasswordHashes() {
        return 0;
    }

    public String getPasswordParameterName() {
        return null;
    }

    public String getPreferredJCEProvider() {
        return null;
    }

    /**
     * Returns null for every event name, including null, so no quota is ever found.
     */
    public Threshold getQuota(String eventName) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getRandomAlgorithm() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getRandomizerImplementation() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public long getRememberTokenDuration() {
        return 0;
    }

    /**
     * Gets the resource file.
     *
     * @param filename the filename
     * @return the resource file
     */
    public File getResourceFile(String filename)
    {
        // The filename is ignored and null is returned for any name.
        return null;
    }

    /**
     * Gets the resource stream.
     *
     * @param filename the filename
     * @return the resource stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public InputStream getResourceStream(String filename) throws IOException
    {
        // Never throws the declared IOException; it returns null for every filename.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getResponseContentType() {
        return null;
    }

    public int getSessionAbsoluteTimeoutLength() {
        return 0;
    }

    public int getSessionIdleTimeoutLength() {
        return 0;
    }

    public File getUploadDirectory() {
        return null;
    }

    public File getUploadTempDirectory() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getUsernameParameterName() {
        return null;
    }

    public String getValidationImplementation() {
        return null;
    }

    /**
     * Null for any type name, so no validation pattern can be looked up through this
     * configuration.
     */
    public Pattern getValidationPattern(String typeName) {
        return null;
    }

    /**
     * Gets the working directory.
     *
     * @return the working directory
     */
    public File getWorkingDirectory() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean overwritePlainText() {
        return false;
    }

    /**
     * Returns null and stores nothing, so a later getCipherTransformation call still returns null.
     */
    public String setCipherTransformation(String cipherXform) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setResourceDirectory(String dir)
    {
    }

    /**
     * {@inheritDoc}
     */
    public boolean useMACforCipherText() {
        // False, like overwritePlainText above; neither flag depends on any input.
        return false;
    }

}
