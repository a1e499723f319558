#!/usr/bin/env bash
# The tests' Kerberos KDC (MIT krb5kdc from Debian's krb5-kdc, kadmin.local from
# krb5-admin-server). "kdc.sh start" creates the realm SECURITY.TEST in a
# temporary folder, with the principals the tests use:
#   user@SECURITY.TEST        password "secret"
#   preauth@SECURITY.TEST     password "secret", needs pre-authentication
#   host/localhost@SECURITY.TEST  a service, random keys
# all with des3-cbc-sha1 and rc4-hmac keys, and starts krb5kdc on the loopback
# address, UDP port 88 (the KDC that /etc/krb5.conf names). "kdc.sh stop" stops
# it and removes the folder.
set -euo pipefail
dir="${TMPDIR:-/tmp}/security-test-kdc"
realm=SECURITY.TEST

stop() {
	if [ -s "$dir/kdc.pid" ]; then
		pid=$(cat "$dir/kdc.pid")
		kill "$pid" 2>/dev/null || true
		for i in $(seq 50); do
			case "$(ps -o stat= -p "$pid" 2>/dev/null)" in ""|Z*) break ;; esac
			sleep 0.1
		done
	fi
	rm -rf "$dir"
}

case "${1:-}" in
start)
	stop
	mkdir -p "$dir"
	cat > "$dir/kdc.conf" <<CONF
[kdcdefaults]
	kdc_listen = localhost:88
	kdc_tcp_listen = ""

[realms]
	$realm = {
		database_name = $dir/principal
		key_stash_file = $dir/stash
		acl_file = $dir/kadm5.acl
		supported_enctypes = des3-cbc-sha1:normal arcfour-hmac:normal
	}

[libdefaults]
	allow_des3 = true
	allow_rc4 = true

[logging]
	kdc = FILE:$dir/kdc.log
CONF
	export KRB5_KDC_PROFILE="$dir/kdc.conf"
	kdb5_util create -s -r "$realm" -P master-secret > /dev/null
	kadmin.local -r "$realm" -q "addprinc -pw secret user" > /dev/null 2>&1
	kadmin.local -r "$realm" -q "addprinc -pw secret +requires_preauth preauth" > /dev/null 2>&1
	kadmin.local -r "$realm" -q "addprinc -randkey host/localhost" > /dev/null 2>&1
	krb5kdc -r "$realm" -P "$dir/kdc.pid"
	# wait until it answers (it writes its pid file once it listens)
	for i in $(seq 50); do
		[ -s "$dir/kdc.pid" ] && break
		sleep 0.1
	done
	;;
stop)
	stop
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
