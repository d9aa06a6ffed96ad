#!/usr/bin/env bash
# 安装并在本机回环地址上启动测试所需的服务，已有应答的端口不再启动：
# redis 6379，sentinel 26379（监视 127.0.0.1 6379，名为 mymaster），集群 7000-7002，memcached 11211。
# 不做持久化，文件放在临时目录。
set -e
if ! command -v redis-server >/dev/null || ! command -v memcached >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server memcached
fi
dir=$(mktemp -d)

up() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() { for i in $(seq 50); do up "$1" && return; sleep 0.1; done; echo "port $1 not up" >&2; exit 1; }
redis() { up "$1" || redis-server --port "$1" --bind 127.0.0.1 --save '' --appendonly no --daemonize yes --dir "$dir" "${@:2}"; wait_up "$1"; }

redis 6379
for port in 7000 7001 7002; do
    redis $port --cluster-enabled yes --cluster-config-file "nodes-$port.conf"
done
if ! up 26379; then
    printf 'port 26379\nbind 127.0.0.1\nsentinel monitor mymaster 127.0.0.1 6379 1\n' > "$dir/sentinel.conf"
    redis-server "$dir/sentinel.conf" --sentinel --daemonize yes --dir "$dir"
    wait_up 26379
fi
up 11211 || memcached -d -u root -l 127.0.0.1 -p 11211
wait_up 11211

if ! redis-cli -p 7000 cluster info | grep -q cluster_state:ok; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes
    until redis-cli -p 7000 cluster info | grep -q cluster_state:ok; do sleep 0.2; done
fi
