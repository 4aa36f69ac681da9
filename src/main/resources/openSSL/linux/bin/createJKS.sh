#!/bin/sh
# PKCS#12转为JKS，完成后删除PKCS#12
# $1 证书目录  $2 <componentId>_<serviceType>  $3 密码  $4 JRE的bin目录(keytool)
set -e
"$4/keytool" -importkeystore -noprompt -srckeystore "$1/$2_server.p12" -srcstoretype PKCS12 -srcstorepass "$3" \
    -destkeystore "$1/$2_server.jks" -deststoretype JKS -deststorepass "$3" -destkeypass "$3"
rm -f "$1/$2_server.p12"
