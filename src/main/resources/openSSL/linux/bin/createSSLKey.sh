#!/bin/sh
# 生成组件私钥 2048位RSA
# $1 证书目录  $2 <componentId>_<serviceType>
set -e
mkdir -p "$1/tempServer"
openssl genrsa -out "$1/tempServer/$2_server.key" 2048
