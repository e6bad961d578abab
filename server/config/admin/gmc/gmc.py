# Helper script of the admin Console, run in the console's interpreter when it starts.
# The interpreter already holds the server's managers: sfs, eng, api, um, zm, xm, bum, sm.

from com.smartfoxserver.entities.data import SFSArray, SFSObject

# While True, the console refuses every command except reloadScripts()
__CONSOLE_LOCK = False

GMC_SCRIPT = 'config/admin/gmc/gmc.py'

def __hints__(obj, user):
	"""The hints for an object: its type and its public member names."""
	names = SFSArray()
	for name in dir(obj):
		if not name.startswith('_'):
			names.addString(name)

	hints = SFSObject()
	hints.putString('type', type(obj).__name__)
	hints.putSFSArray('hints', names)
	return hints

def reloadScripts():
	"""Runs this script again in the console's namespace."""
	execfile(GMC_SCRIPT, globals())
	return 'Scripts reloaded'
