#!/usr/bin/env bash
# Local PostgreSQL for belnono: installs Debian's postgresql when it is absent, starts a cluster on
# loopback with wal_level=logical, and creates the role belnono (password belnono), the source
# database belnono_src and the database belnono_tdb that stores the Sybase stand-in's target.
# With --sample it also creates the README's sample: table public.demo in both databases, the
# publication belnono_pub and the slot belnono_slot in the source. Safe to run again.
set -e
PGPORT=${PGPORT:-55432}
PGDATA=${PGDATA:-/var/tmp/belnono-pg}

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
BIN=$(dirname "$(ls -d /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -n 1)")

# the server can't run as root: root runs it as the postgres user
as_owner() {
  if [ "$(id -u)" = 0 ]; then su postgres -s /bin/bash -c "$*"; else bash -c "$*"; fi
}

if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"
  [ "$(id -u)" = 0 ] && chown postgres "$PGDATA"
  as_owner "'$BIN/initdb' -D '$PGDATA' -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null"
fi
if ! "$BIN/pg_isready" -q -h "$PGDATA" -p "$PGPORT" -U postgres; then
  # a lock file left by a server that is gone (a copied or restored machine) may name a PID that
  # another process holds now: pg_ctl would take that for the server, so it goes
  pid=$(head -n 1 "$PGDATA/postmaster.pid" 2>/dev/null || true)
  if [ -n "$pid" ] && ! tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -qF -- "$PGDATA"; then
    rm -f "$PGDATA/postmaster.pid"
  fi
  as_owner "'$BIN/pg_ctl' -D '$PGDATA' -l '$PGDATA/server.log' -w start -o \"-p $PGPORT -k '$PGDATA' -c listen_addresses=127.0.0.1 -c wal_level=logical -c max_replication_slots=64 -c max_wal_senders=20\"" >/dev/null
fi

psql_as() { # database, sql
  as_owner "PGOPTIONS='-c client_min_messages=warning' '$BIN/psql' -h '$PGDATA' -p $PGPORT -U postgres -d $1 -v ON_ERROR_STOP=1 -qtAc \"$2\""
}
[ "$(psql_as postgres "select count(*) from pg_roles where rolname = 'belnono'")" = 1 ] ||
  psql_as postgres "create role belnono login superuser replication password 'belnono'"
for db in belnono_src belnono_tdb; do
  [ "$(psql_as postgres "select count(*) from pg_database where datname = '$db'")" = 1 ] ||
    psql_as postgres "create database $db owner belnono"
done

if [ "$1" = "--sample" ]; then
  table="create table if not exists public.demo (id int primary key, name varchar(100), amount numeric(12,2), created timestamp)"
  psql_as belnono_tdb "$table"
  psql_as belnono_src "$table"
  [ "$(psql_as belnono_src "select count(*) from pg_publication where pubname = 'belnono_pub'")" = 1 ] ||
    psql_as belnono_src "create publication belnono_pub for table public.demo"
  [ "$(psql_as belnono_src "select count(*) from pg_replication_slots where slot_name = 'belnono_slot'")" = 1 ] ||
    psql_as belnono_src "select pg_create_logical_replication_slot('belnono_slot', 'pgoutput')" >/dev/null
fi
echo "PostgreSQL ready on 127.0.0.1:$PGPORT (data in $PGDATA)"
