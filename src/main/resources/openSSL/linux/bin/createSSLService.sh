#!/bin/sh
# 用组件私钥生成csr
# $1 证书目录  $2 <componentId>_<serviceType>  $3 ip
set -e
openssl req -new -key "$1/tempServer/$2_server.key" -out "$1/$2_server.csr" -subj "/CN=$3"
