#!/bin/sh
# Stand-in for the controller update tool /home/admin/cupd/update_controller.sh <package> <address>
# (controller tooling, not rebuilt): prints its progress lines, as ControllerUpdaterService reads them.
echo "Updating $2 with $1"
for step in 1 2 3; do
	echo "Step $step of 3"
	sleep 0.5
done
echo "Controller $2 updated with $1"
