# Example extension script in the extensions folder, listed by the zone and room configuration.
def init():
	pass
