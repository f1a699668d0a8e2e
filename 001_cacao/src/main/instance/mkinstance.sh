#!/bin/sh
# Lays out a container instance: mkinstance.sh [-c] DIR [PORT] < secret
# The secret (first line of stdin, 6 characters or more) protects the key
# store and trust store made with keytool; nothing outside DIR is written.
# The instance deploys the logging module and, unless -c (container modules
# only), the command-stream and instrumentation modules from the build's jars.
set -e
[ "$1" = -c ] && { core=1; shift; }
[ $# -ge 1 ] || { echo "usage: $0 [-c] DIR [PORT] < secret" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../../../.." && pwd)
lib=$top/001_cacao/target/lib
mkdir -p "$1"
dir=$(cd "$1" && pwd)
IFS= read -r CACAO_SECRET || [ -n "$CACAO_SECRET" ]
export CACAO_SECRET
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
sec=$dir/security
mkdir -p "$dir/private" "$sec" "$dir/etc" "$dir/run" "$dir/logs" "$dir/bin" \
    "$dir/modules/registered" "$dir/modules/wellknown"
sed -e "s|@DIR@|$dir|g" -e "s|@LIB@|$lib|g" -e "s|@PORT@|${2:-10162}|g" \
    -e "s|@USER@|$(id -un)|g" "$here/cacao.properties" \
    > "$dir/private/cacao.properties"
cp "$here/logger.properties" "$dir/etc/"
cp "$top/stubs/bin/suexec" "$dir/bin/suexec"
cp "$here/com.sun.cacao.logging.xml" "$dir/modules/wellknown/"
# a module's jar stays in its build folder, named by the canonicalPath of the
# .properties beside its descriptor
[ -n "$core" ] || for m in 003_commandstream/src/main/descriptor/com.sun.cacao.commandstream \
        004_impl/src/main/descriptor/com.sun.cacao.instrum; do
    cp "$top/$m.xml" "$dir/modules/registered/"
    echo "canonicalPath=$top/${m%%/*}/target" \
        > "$dir/modules/registered/${m##*/}.properties"
done
rm -f "$sec/keystore" "$sec/truststore"
"$keytool" -genkeypair -alias cacao -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -keystore "$sec/keystore" \
    -storepass:env CACAO_SECRET -keypass:env CACAO_SECRET
"$keytool" -exportcert -rfc -alias cacao -keystore "$sec/keystore" \
    -storepass:env CACAO_SECRET -file "$sec/cacao.pem"
"$keytool" -importcert -noprompt -alias cacao -file "$sec/cacao.pem" \
    -keystore "$sec/truststore" -storepass:env CACAO_SECRET
