#!/usr/bin/env bash
# Builds and runs all tests: installs the test Kerberos configuration, starts
# the test KDC, runs Maven and stops the KDC again.
set -euo pipefail
cd "$(dirname "$0")/../.."
install -m 644 src/test/krb5.conf /etc/krb5.conf
src/test/kdc/kdc.sh start
trap 'src/test/kdc/kdc.sh stop' EXIT
mvn -q -B test
