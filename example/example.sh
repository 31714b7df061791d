#!/bin/sh
# The example product: reports its name, version and settings.
cd "$(dirname "$0")"
echo "Example 1.0"
cat settings.conf
