#!/bin/sh
# 证书和私钥打包为PKCS#12
# $1 证书目录  $2 <componentId>_<serviceType>  $3 密码
set -e
openssl pkcs12 -export -in "$1/$2_server.crt" -inkey "$1/tempServer/$2_server.key" -name "$2" \
    -out "$1/$2_server.p12" -passout "pass:$3"
