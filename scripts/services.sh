#!/usr/bin/env bash
# Installs (from Debian's packages, when missing) and starts on loopback the servers the tests use:
# MariaDB with the test databases and user, memcached, Redis and RabbitMQ; and the config center stand-in
# of stubs/config-center on port 18090. Runs as root, needs no input, and may be run again on a machine
# where it already ran.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
cd "$(dirname "$0")/.."

need=()
command -v mariadbd >/dev/null || need+=(mariadb-server)
command -v memcached >/dev/null || need+=(memcached)
command -v redis-server >/dev/null || need+=(redis-server)
command -v rabbitmq-server >/dev/null || need+=(rabbitmq-server)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    apt-get install -y -qq "${need[@]}" </dev/null >/dev/null
fi

wait_for() { # seconds, description, command...
    local n=$1 what=$2; shift 2
    for _ in $(seq "$n"); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
    echo "services: $what did not start" >&2; return 1
}

# MariaDB on 127.0.0.1:3306, two shard databases and the user of the test fw.config.xml
if ! mysqladmin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (setsid mysqld_safe --bind-address=127.0.0.1 --port=3306 </dev/null >/dev/null 2>&1 &)
fi
wait_for 60 MariaDB mysqladmin ping --silent
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ecp_db0;
CREATE DATABASE IF NOT EXISTS ecp_db1;
CREATE USER IF NOT EXISTS 'ecp'@'localhost' IDENTIFIED BY 'ecp_pw';
CREATE USER IF NOT EXISTS 'ecp'@'127.0.0.1' IDENTIFIED BY 'ecp_pw';
GRANT ALL ON ecp_db0.* TO 'ecp'@'localhost', 'ecp'@'127.0.0.1';
GRANT ALL ON ecp_db1.* TO 'ecp'@'localhost', 'ecp'@'127.0.0.1';
SQL

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# memcached on 127.0.0.1:11211
port_open 11211 || memcached -d -u memcache -l 127.0.0.1 -p 11211 -m 64
wait_for 30 memcached port_open 11211

# Redis on 127.0.0.1:6379
port_open 6379 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save '' >/dev/null
wait_for 30 Redis redis-cli -h 127.0.0.1 -p 6379 ping

# RabbitMQ on 127.0.0.1:5672 (user guest, which RabbitMQ admits from loopback only)
if ! port_open 5672; then
    mkdir -p /etc/rabbitmq
    cat > /etc/rabbitmq/rabbitmq-env.conf <<'ENV'
NODE_IP_ADDRESS=127.0.0.1
ERL_EPMD_ADDRESS=127.0.0.1
SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
ENV
    service rabbitmq-server start </dev/null >/dev/null 2>&1 || true
fi
wait_for 120 RabbitMQ port_open 5672

# config center stand-in on 127.0.0.1:18090
if ! port_open 18090; then
    (setsid python3 stubs/config-center/config_center.py --port 18090 \
        --data stubs/config-center/data.json </dev/null >/dev/null 2>&1 &)
fi
wait_for 30 "config center" port_open 18090

echo "services: MariaDB, memcached, Redis, RabbitMQ and the config center ready"
