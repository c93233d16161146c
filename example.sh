#!/usr/bin/env bash
# Builds, starts the promotion server's stand-in on the sample data, runs the example (the game's
# part) against it, and stops the server.
set -u
cd "$(dirname "$0")"
mvn -B -q test-compile || exit 1
java -Dpromotion.keystore=target/promotion-server.p12 -cp target/classes promoserver.PromotionServer stubs/data 8443 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 60); do (exec 3<>/dev/tcp/localhost/8443) 2>/dev/null && break; sleep 0.5; done
mvn -B -q exec:exec
