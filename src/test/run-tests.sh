#!/usr/bin/env bash
# Builds and runs all tests: installs the test Kerberos configuration, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/../.."
install -m 644 src/test/krb5.conf /etc/krb5.conf
mvn -q -B test
