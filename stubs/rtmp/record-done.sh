#!/bin/sh
# Run by the stand-in RTMP server (nginx.conf's exec_record_done) when the recording of a published
# stream ends: $1 its file, $2 the stream (the creator's uid), $3 the publish address's arguments
# (token=<live id>). Keeps it as <stream>_<live id>.flv, the name of that live's replay
# (rtmp://<server>/vod/<uid>_<live id>.flv).
mv "$1" "${1%/*}/$2_${3#token=}.flv"
