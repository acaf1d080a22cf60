<?php
/*
 * Configuration of the identity provider used with the host stand-in: Debian's simplesamlphp, run by
 * stubs/start.sh on http://localhost:8081/. Test settings only.
 */
$base = dirname(__DIR__);
$config = [
    'baseurlpath' => 'http://localhost:8081/',
    'certdir' => $base . '/cert/',
    'metadatadir' => $base . '/metadata/',
    'datadir' => $base . '/data/',
    'tempdir' => $base . '/data/tmp',
    'loggingdir' => $base . '/data/',
    'secretsalt' => 'test-idp-salt',
    'auth.adminpassword' => 'admin',
    'technicalcontact_email' => 'admin@localhost',
    'enable.saml20-idp' => true,
    'module.enable' => ['exampleauth' => true, 'core' => true, 'saml' => true, 'admin' => true],
    'session.cookie.secure' => false,
    'session.cookie.samesite' => null,
    'language.cookie.secure' => false,
    'language.cookie.samesite' => null,
    'store.type' => 'sql',
    'store.sql.dsn' => 'sqlite:' . $base . '/data/store.sqlite',
    'logging.handler' => 'errorlog',
    'logging.level' => SimpleSAML\Logger::NOTICE,
    'trusted.url.domains' => ['localhost:8080'],
    'metadata.sources' => [
        ['type' => 'flatfile'],
        // the SP, read from the metadata document that the plug-in publishes
        ['type' => 'xml', 'file' => dirname($base) . '/config/saml/sp-metadata.xml'],
    ],
];
