#!/usr/bin/env bash
# Starts the test identity provider (Debian's simplesamlphp, configured from stubs/idp, on
# http://localhost:8081) and then the host stand-in with the plug-in (http://localhost:8080).
# Settings given as arguments go to the host, e.g. --saml.enabled=false. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -d /usr/share/simplesamlphp ] || ! command -v php > /dev/null; then
	apt-get update
	apt-get install -y --no-install-recommends simplesamlphp php-cli php-xml php-curl php-mbstring php-sqlite3
fi
mvn -B -q package -DskipTests
mkdir -p stubs/idp/data
SIMPLESAMLPHP_CONFIG_DIR="$PWD/stubs/idp/config" php -S 127.0.0.1:8081 -t /usr/share/simplesamlphp/www > stubs/idp/data/idp.log 2>&1 &
trap 'kill $! 2> /dev/null' EXIT
java -jar stubs/host/target/host.jar "$@"
