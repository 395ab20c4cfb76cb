#!/bin/sh
# Stand-in for the M200 update tool /home/admin/m200/gunin.sh <version> <address> (device tooling,
# not rebuilt): prints its progress lines, as ControllerUpdaterService reads them.
echo "Updating M200 $2 with $1"
for step in 1 2 3; do
	echo "Step $step of 3"
	sleep 0.5
done
echo "M200 $2 updated with $1"
