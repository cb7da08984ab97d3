#!/usr/bin/env bash
# Stand-in setup: makes the stand-in server's self-signed certificate (every host it plays in its
# SAN), a trust store holding it, and the hosts file that points those names at the server's
# loopback address ($1, 127.0.0.1 unless given).
# Output goes to target/stubs; nothing here is committed.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out="$root/target/stubs"
address=${1:-127.0.0.1}
hosts=(
  v3-cinemeta.strem.io kitsu.app anime-kitsu.strem.fun api.themoviedb.org image.tmdb.org
  opensubtitles-v3.strem.io sub.wyzie.io api.torbox.app torbox.app offcloud.com api.real-debrid.com
  api.alldebrid.com www.premiumize.me debrid-link.com api.trakt.tv trakt.tv api.simkl.com simkl.com
  api.obrelio.tv sources.pov.test catalogs.pov.test media.pov.test images.pov.test
)
san=$(printf 'dns:%s,' "${hosts[@]}")
mkdir -p "$out"
{ printf '127.0.0.1 localhost\n'; printf "$address %s\n" "${hosts[@]}"; } > "$out/hosts.new"
if [ -f "$out/server.p12" ] && cmp -s "$out/hosts.new" "$out/hosts"; then rm "$out/hosts.new"; exit 0; fi
mv "$out/hosts.new" "$out/hosts"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.cer"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=pov.test" \
  -ext "SAN=${san%,}" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stubs -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file "$out/server.cer" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
