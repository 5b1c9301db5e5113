#!/usr/bin/env bash
# Stand-in for the sign-in service that issues the gateway's JWTs (not rebuilt here).
# Its key pair lies beside this script: sign-in-private.pem signs, sign-in-public.pem is the key that the
# gateway's setting spring.security.oauth2.resourceserver.jwt.public-key-location points at.
# Prints an RS256 token, valid for one hour.
# Usage: stubs/token.sh <user_name> <id> <client_id> [authority ...]
set -eu
[ $# -ge 3 ] || { echo "usage: $0 <user_name> <id> <client_id> [authority ...]" >&2; exit 2; }
dir=$(cd "$(dirname "$0")" && pwd)
b64url() { openssl base64 -A | tr '+/' '-_' | tr -d '='; }
authorities=""
for a in "${@:4}"; do authorities="$authorities${authorities:+,}\"$a\""; done
now=$(date +%s)
header=$(printf '{"alg":"RS256","typ":"JWT"}' | b64url)
payload=$(printf '{"user_name":"%s","id":"%s","client_id":"%s","authorities":[%s],"iat":%d,"exp":%d}' \
  "$1" "$2" "$3" "$authorities" "$now" $((now + 3600)) | b64url)
signature=$(printf '%s.%s' "$header" "$payload" | openssl dgst -sha256 -sign "$dir/sign-in-private.pem" | b64url)
echo "$header.$payload.$signature"
