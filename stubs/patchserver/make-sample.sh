#!/usr/bin/env bash
# Stand-in for the remote patch server's content (patch tool, 006): lays out a sample folder for
# stubs.patchserver.PatchServer. Usage: make-sample.sh DIR
#   signing.jks             JKS keystore with the signing key (alias patchsigning, password sample)
#   etc/keystore            JKS keystore the tool trusts: the signing certificate, alias patchsigning
#   patches/ID.zip          patches signed with jarsigner, each holding ID/README.ID
#   ReadMe/README.ID        the patches' READMEs
#   Database/patchdb.zip    the patch database (patch set "patchdb"): one file "patchdb" holding a
#                           stanza per patch revision, stanzas parted by a blank line, lines
#                           "field: value" named after PatchInfo (patch, synopsis, obsoletes,
#                           requires, incompat, properties, realizations, entitlement,
#                           releaseDate, size); lists are blank-separated
#   entitlement/default     the account's paid entitlement tokens ("*" for all patches): the
#                           sample account is unpaid, "public" only
#   xml/motd.xml            the messages of the day
#   category/default        a document of patch categories
#   revoked                 serial numbers (decimal) of revoked signing certificates, one a line
#   hostroot/               a host root (setting patchpro.host.root) as the OS package and patch
#                           commands record it: packages SAMPcore, SAMPnet and SAMPtools
#                           (var/sadm/pkg/PKG/pkginfo), patch 123456-01 (var/sadm/patch/123456-01)
set -euo pipefail
dir=${1:?usage: $0 DIR}
mkdir -p "$dir"/{etc,patches,ReadMe,Database,entitlement,xml,category}
cd "$dir"
rm -f signing.jks etc/keystore
keytool -genkeypair -alias patchsigning -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Sample Patch Signing, O=Sample" -keystore signing.jks -storetype JKS \
    -storepass sample -keypass sample
keytool -exportcert -alias patchsigning -keystore signing.jks -storepass sample -file signing.cer
keytool -importcert -noprompt -alias patchsigning -file signing.cer -keystore etc/keystore \
    -storetype JKS -storepass sample >/dev/null
rm signing.cer
: > revoked

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
db=$work/patchdb
: > "$db"
# patch ID, synopsis, obsoletes, requires, properties, realizations, entitlement, release date
while IFS='|' read -r id synopsis obsoletes requires props realizations entitlement date; do
    mkdir -p "$work/$id"
    printf 'Patch-ID# %s\nSynopsis: %s\n\nInstall with the patch tool: -i -p %s\n' \
        "$id" "$synopsis" "$id" > "ReadMe/README.$id"
    cp "ReadMe/README.$id" "$work/$id/"
    jar --create --no-manifest --file "patches/$id.zip" -C "$work" "$id"
    jarsigner -keystore signing.jks -storetype JKS -storepass sample -keypass sample \
        "patches/$id.zip" patchsigning >/dev/null
    printf 'patch: %s\nsynopsis: %s\nobsoletes: %s\nrequires: %s\nincompat: \nproperties: %s\nrealizations: %s\nentitlement: %s\nreleaseDate: %s\nsize: %s\n\n' \
        "$id" "$synopsis" "$obsoletes" "$requires" "$props" "$realizations" "$entitlement" \
        "$date" "$(stat -c %s "patches/$id.zip")" >> "$db"
done <<'EOF'
123456-02|Sample core library patch|123456-01||rebootafter|SAMPcore|public|2024-03-01
123457-01|Sample network daemon patch||123456-02||SAMPnet|public|2024-04-15
123458-01|Sample contract tools patch|||singleuser|SAMPtools|contract|2024-05-20
EOF
rm -f Database/patchdb.zip
jar --create --no-manifest --file Database/patchdb.zip -C "$work" patchdb

echo "public" > entitlement/default
cat > category/default <<'EOF'
<categories>
  <category name="recommended">123456-02 123457-01</category>
  <category name="contract">123458-01</category>
</categories>
EOF
cat > xml/motd.xml <<'EOF'
<?xml version="1.0"?>
<motd>
  <lastSerial>3</lastSerial>
  <messageEntry serial="1" dateIssue="2024-03-01">
    <title>Patch server online</title>
    <guiText>The sample patch server is online.</guiText>
    <cliText>The sample patch server is online.</cliText>
  </messageEntry>
  <messageEntry serial="2" dateIssue="2024-04-15">
    <title>New network patch</title>
    <guiText>Patch 123457-01 is available.</guiText>
    <cliText>Patch 123457-01 is available.</cliText>
  </messageEntry>
  <messageEntry serial="3" dateIssue="2024-05-20">
    <title>Maintenance window</title>
    <guiText>The server is down on Sundays 02:00-04:00.</guiText>
    <cliText>The server is down on Sundays 02:00-04:00.</cliText>
  </messageEntry>
</motd>
EOF
rm -rf hostroot
mkdir -p hostroot/var/sadm/patch/123456-01
for pkg in SAMPcore SAMPnet SAMPtools; do
    mkdir -p "hostroot/var/sadm/pkg/$pkg"
    printf 'PKG=%s\nNAME=Sample package %s\nVERSION=1.0\n' "$pkg" "$pkg" \
        > "hostroot/var/sadm/pkg/$pkg/pkginfo"
done

echo "Sample patch server folder made in $PWD"
