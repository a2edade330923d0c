/*
 * Maps a latitude and longitude in decimal degrees to the name of the closest entry in a fixed
 * table of named places, whose coordinates lie between about 34.4 and 47.3 degrees south and 166.5
 * and 178.8 degrees east. findLocation walks every table entry and asks distanceBetween for the
 * great-circle distance in metres from the query point to that entry. It keeps the smallest
 * distance found and returns that entry's name. The table is one static array shared by all
 * callers, and the shown code only reads it, so neither public method needs setup or a particular
 * call order.
 */
package nz.co.brivetia.android.llt.location;

/**
 * All members are static, so callers use the class directly without creating an instance.
 */
public class LLNZLocations {
	/**
	 * Plain holder pairing a place name with its coordinates in decimal degrees, where a negative
	 * latitude means south. Being a private nested class, it can only be built and read inside
	 * this class.
	 */
	private static final class Location {
		/**
		 * This name is returned verbatim by findLocation, including any spaces or punctuation in
		 * the literal, and several names appear more than once with different coordinates.
		 */
		String location;
		/**
		 * The fields are doubles, but the table passes float literals that widen to double. For
		 * example, -35.8f is stored as the nearest float, about -35.79999924, which shifts
		 * positions by well under a metre.
		 */
		double latitude;
		double longitude;
		
		/**
		 * The arguments are stored as given with no range check, so out-of-range coordinates would
		 * be accepted and fed unchanged into the trigonometry in distanceBetween.
		 */
		public Location (String loc, double lat, double lon) {
			location = loc;
			latitude = lat;
			longitude = lon;
		}
	}

	/**
	 * findLocation scans this table in full on every call. Array order matters only for ties,
	 * where the later entry wins. Entries are grouped alphabetically, but no code relies on that.
	 * Integer literals such as -38 and 175 widen to double exactly. Some coordinates repeat, for
	 * example "Aoraki Mount Cook" and "Cook, Mt./Aoraki Mount Cook", and "Tokarahi" appears three
	 * times.
	 */
	private static Location[] sLocations = {
		new Location("Ahipara B.,", -35.8f, 173.8f),

		new Location("Akaroa", -43.81f, 172.98f),

		new Location("Amberley", -43.15f, 172.73f),
		
		new Location("Aoraki Mount Cook", -43.6f, 170.15f),
		
		new Location("Arrowtown", -44.95f, 168.83f),
		
		new Location("Arthur's Pass", -42.9f, 171.58f),
		
		new Location("Ashburton", -43.88f, 171.8f),
		
		new Location("Aspiring, Mt.,", -44.38f, 168.76f),
		
		new Location("Auckland", -36.86f, 174.76f),
		
		new Location("Awatere", -41.61f, 174.16f),
		
		
		
		new Location("Balclutha", -46.25f, 169.75f),
		
		new Location("Banks Pen.", -43.75f, 173.25f),
		
		new Location("Bay View", -39.41f, 176.83f),
		
		new Location("Blackball", -42.36f, 171.43f),
		
		new Location("Blenheim", -41.63f, 173.95f),
		
		new Location("Bligh Sound", -44.78f, 167.53f),
		
		new Location("Bluff", -46.61f, 168.33f),
		
		new Location("Breaksea Sd.", -45.58f, 166.58f),
		
		new Location("Bream B.", -35.93f, 174.46f),
		
		new Location("Bream Hd.", -35.85f, 174.6f),
		
		new Location("Brett, C.", -35.16f, 174.33f),
		
		new Location("Brunner, L.", -42.61f, 171.45f),
		
		new Location("Bulls", -40.16f, 175.4f),
		
		
		
		new Location("Cambridge", -37.9f, 175.48f),
		
		new Location("Canterbury Bight", -44.26f, 171.91f),
		
		new Location("Canterbury Plains", -43.91f, 171.36f),
		
		new Location("Carterton", -41.3f, 175.51f),
		
		new Location("Chalky Inlet", -46.5f, 166.51f),
		
		new Location("Christchurch", -43.55f, 172.78f),
		
		new Location("Clarence", -42.16f, 173.93f),
		
		new Location("Clifden", -46.1f, 167.7f),
		
		new Location("Clutha", -46.33f, 169.81f),
		
		new Location("Clyde", -45.2f, 169.33f),
		
		new Location("Coleridge, L. ", -43.28f, 171.5f),
		
		new Location("Collingwood ", -40.68f, 172.66f),
		
		new Location("Colville, C.", -36.48f, 175.35f),
		
		new Location("Cook, Mt./Aoraki Mount Cook", -43.6f, 170.15f),
		
		new Location("Cook Strait", -41.25f, 174.48f),
		
		new Location("Coromandel", -36.75f, 175.51f),
		
		new Location("Cromwell", -45.5f, 169.23f),
		
		new Location("Culverden", -42.78f, 172.81f),
		
		new Location("Cuvier I.", -36.45f, 175.83f),
		
		
		
		new Location("Dannevirke", -40.2f, 176.13f),
		
		new Location("Dargaville", -35.95f, 173.86f),
		
		new Location("Devonport", -36.81f, 174.81f),
		
		new Location("Donnelly's Crossing", -35.7f, 173.63f),
		
		new Location("Doubtful Sd.", -45.33f, 166.81f),
		
		new Location("Doubtless B.", -34.91f, 173.43f),
		
		new Location("Dunback", -45.38f, 170.6f),
		
		new Location("Dunedin", -45.83f, 170.55f),
		
		new Location("Dunstan Mts.", -44.88f, 169.58f),
		
		new Location("D'Uravile I.", -40.83f, 173.91f),
		
		
		
		new Location("Earnslaw, Mt.", -44.53f, 168.45f),
		
		new Location("East C.", -37.7f, 178.58f),
		
		new Location("Eastbourne", -41.31f, 174.91f),
		
		new Location("Edievale", -45.81f, 169.36f),
		
		new Location("Egmont, Mt./Taranaki Mt.", -39.26f, 173.75f),
		
		new Location("Eketahuna", -40.63f, 175.71f),
		
		new Location("Ellesmere, L.", -43.78f, 172.46f),
		
		new Location("Eltham", -39.43f, 174.31f),
		
		new Location("Eyre Mts.", -45.41f, 168.41f),
		
		
		
		new Location("Fairlie", -44.8f, 170.81f),
		
		new Location("Farewell, C.", -40.48f, 172.71f),
		
		new Location("Featherston", -41.1f, 175.33f),
		
		new Location("Feilding", -40.21f, 175.58f),
		
		new Location("Foveaux Str.", -46.7f, 168.16f),
		
		new Location("Foxton", -40.48f, 175.3f),
		
		
		
		new Location("Garvie Mts.", -45.5f, 168.83f),
		
		new Location("George Sound", -44.86f, 167.41f),
		
		new Location("Gisborne", -38.65f, 178.8f),
		
		new Location("Golden B.", -40.66f, 172.83f),
		
		new Location("Gore", -46.8f, 168.96f),
		
		new Location("Granity", -41.65f, 171.85f),
		
		new Location("Great Barrier I.", -36.18f, 175.41f),
		
		new Location("Grey", -42.45f, 171.2f),
		
		new Location("Greymouth", -42.48f, 171.21f),
		
		new Location("Greytown", -41.8f, 175.48f),
		
		
		
		new Location("Haast", -43.83f, 169.3f),
		
		new Location("Halcombe", -40.13f, 175.5f),
		
		new Location("Halfmoon Bay", -46.83f, 168.8f),
		
		new Location("Hamilton", -37.78f, 175.31f),
		
		new Location("Hampden", -45.3f, 170.83f),
		
		new Location("Hanmer Springs", -42.53f, 172.83f),
		
		new Location("Hastings", -39.65f, 176.86f),
		
		new Location("Hauraki G.", -36.58f, 175.8f),
		
		new Location("Havelock", -41.28f, 173.8f),
		
		new Location("Hawea, L.", -44.46f, 169.31f),
		
		new Location("Hawera", -39.58f, 174.31f),
		
		new Location("Hake B.", -39.41f, 177.33f),
		
		new Location("Helensville", -36.68f, 174.48f),
		
		new Location("Hikurangi, Northland", -35.6f, 174.28f),
		
		new Location("Hokianga Harbour", -35.51f, 173.36f),
		
		new Location("Hokitika", -42.7f, 171.0f),
		
		new Location("Houhora Heads", -34.81f, 173.15f),
		
		new Location("Hunterville", -39.93f, 175.58f),
		
		new Location("Huntly", -37.56f, 175.18f),
		
		new Location("Hurunui", -42.9f, 173.3f),
		
		
		
		new Location("Inangahua", -41.86f, 171.98f),
		
		new Location("Inglewood", -39.15f, 174.23f),
		
		new Location("Invercargill", -46.4f, 168.4f),
		
		new Location("Islands, B. of ", -35.25f, 174.1f),
		
		
		
		new Location("Jackson B.", -43.96f, 168.7f),
		
		new Location("Jacksons", -42.76f, 171.53f),
		
		
		
		new Location("Kaiapoi", -43.4f, 172.66f),
		
		new Location("Kaikohe", -35.41f, 173.81f),
		
		new Location("Kaikoura", -42.41f, 173.71f),
		
		new Location("Kaikoura Ra.", -41.98f, 173.68f),
		
		new Location("Kaimanawa Mts.", -39.25f, 175.93f),
		
		new Location("Kaipara Harbour", -36.41f, 174.23f),
		
		new Location("Kaitaia", -35.13f, 173.28f),
		
		new Location("Kaitangata", -46.28f, 169.85f),
		
		new Location("Kakanui Mts.", -45.16f, 170.5f),
		
		new Location("Kapiti I.", -40.83f, 174.93f),
		
		new Location("Kapuni", -39.48f, 174.13f),
		
		new Location("Karamea Bight", -41.36f, 171.66f),
		
		new Location("Kawerau", -38.11f, 176.7f),
		
		new Location("Kawhia Harbour", -38.8f, 174.85f),
		
		new Location("Kelso", -45.9f, 169.25f),
		
		new Location("Kidnappers, C.", -39.63f, 177.8f),
		
		new Location("Kingston", -45.33f, 168.71f),
		
		new Location("Kinleith", -38.33f, 175.93f),
		
		new Location("Kumara", -42.61f, 171.2f),
		
		new Location("Kurow", -44.73f, 170.48f),
		
		
		
		new Location("Lawrence", -45.91f, 169.68f),
		
		new Location("Levin", -40.61f, 175.3f),
		
		new Location("Lincoin", -43.63f, 172.5f),
		
		new Location("Little Barrier I.", -36.2f, 175.13f),
		
		new Location("Little River", -43.75f, 172.81f),
		
		new Location("Lower Hutt", -41.16f, 174.91f),
		
		new Location("Lumsden", -45.73f, 168.45f),
		
		new Location("Lyell", -41.8f, 172.6f),
		
		new Location("Lyttelton", -43.58f, 172.73f),
		
		
		
		new Location("Maheno", -45.16f, 170.83f),
		
		new Location("MahiaPen.", -39.15f, 177.91f),
		
		new Location("Manapouri", -45.56f, 167.65f),
		
		new Location("Mangaweka", -39.8f, 175.78f),
		
		new Location("Manukau", -40.71f, 175.21f),
		
		new Location("Maria Van DieMen, C.", -34.48f, 172.66f),
		
		new Location("Martinborough ", -41.23f, 175.48f),
		
		new Location("Marton ", -40.6f, 175.38f),
		
		new Location("Mastaerton", -40.93f, 175.65f),
		
		new Location("Mataura", -46.18f, 168.85f),
		
		new Location("Matiri Ra.", -41.63f, 172.33f),
		
		new Location("Mayor I.", -37.26f, 176.28f),
		
		new Location("Mecer", -37.26f, 175.8f),
		
		new Location("Methven ", -43.63f, 171.66f),
		
		new Location("Milford Sd.", -44.68f, 167.78f),
		
		new Location("Milton ", -46.11f, 169.98f),
		
		new Location("Mokai", -38.53f, 175.93f),
		
		new Location("Mokau", -38.7f, 174.65f),
		
		new Location("Morrinsville", -37.66f, 175.53f),
		
		new Location("Mossburn", -45.68f, 168.25f),
		
		new Location("Motueka", -41.11f, 173.01f),
		
		new Location("Motueka", -41.8f, 173.01f),
		
		new Location("Mount Maunganui", -37.66f, 176.23f),
		
		
		
		new Location("Napier", -39.5f, 176.93f),
		
		new Location("Naseby ", -45.1f, 170.16f),
		
		new Location("Nelson ", -41.3f, 173.26f),
		
		new Location("New Brighton", -43.48f, 172.71f),
		
		new Location("New Plymouth ", -39.6f, 174.8f),
		
		new Location("Ngapara", -44.95f, 170.76f),
		
		new Location("Nightcaps", -45.95f, 168.3f),
		
		new Location("North C. ", -34.38f, 173.6f),
		
		new Location("North I. ", -38, 175),
		
		new Location("North Taranaki Bight", -38.83f, 174.25f),
		
		new Location("Northland", -35.5f, 173.5f),
		
		new Location("Nuhaka", -39.5f, 177.75f),
		
		
		
		new Location("Oamaru", -45.8f, 170.98f),
		
		new Location("Ohai", -45.91f, 168),
		
		new Location("Ohakune", -39.4f, 175.4f),
		
		new Location("Ohau L.", -44.25f, 169.88f),
		
		new Location("Okuru", -43.91f, 168.91f),
		
		new Location("Ongarue", -38.7f, 175.31f),
		
		new Location("Opotiki ", -38.1f, 177.31f),
		
		new Location("Opua", -35.31f, 174.15f),
		
		new Location("Opunake", -39.43f, 173.86f),
		
		new Location("Orepuki", -46.31f, 167.76f),
		
		new Location("Ormond", -38.55f, 177.93f),
		
		new Location("Otago", -45.25f, 170),
		
		new Location("Otago Harbour", -45.78f, 170.7f),
		
		new Location("Otaki", -40.75f, 175.16f),
		
		new Location("Otorohanga", -38.2f, 175.23f),
		
		new Location("Owaka ", -46.45f, 169.66f),
		
		new Location("Oxford", -43.25f, 172.18f),
		
		
		
		new Location("Paeroa ", -37.38f, 175.68f),
		
		new Location("Pahiatua", -40.45f, 175.83f),
		
		new Location("Palmerston ", -45.48f, 170.71f),
		
		new Location("Papakura", -37.6f, 174.98f),
		
		new Location("Paraparaumu", -40.95f, 175.5f),
		
		new Location("Patea", -39.75f, 174.5f),
		
		new Location("Pegasus Bay", -43.33f, 173.16f),
		
		new Location("Pelorus Sd.", -40.98f, 173.98f),
		
		new Location("Petone", -41.21f, 174.88f),
		
		new Location("Picton", -41.3f, 174.5f),
		
		new Location("Plenty B. of ", -37.75f, 177),
		
		new Location("Port Chalmers", -45.81f, 170.5f),
		
		new Location("Port Pegasus", -47.2f, 167.68f),
		
		new Location("Poverty B.", -38.71f, 178.3f),
		
		new Location("Preservation Inlet", -46.13f, 166.58f),
		
		new Location("Pukaki L. ", -44.6f, 170.1f),
		
		new Location("Pukekohe", -37.2f, 174.91f),
		
		new Location("Putaruru", -38.3f, 175.83f),
		
		
		
		new Location("Queenstown ", -45.1f, 168.66f),
		
		
		
		new Location("Raetihi", -39.41f, 175.28f),
		
		new Location("Raglan", -37.91f, 174.91f),
		
		new Location("Rakaia", -43.75f, 172.1f),
		
		new Location("Rakaia", -43.6f, 172.25f),
		
		new Location("Rangaunu B. ", -34.85f, 173.25f),
		
		new Location("Rangitaiki", -37.9f, 176.81f),
		
		new Location("Rangitata", -43.75f, 171.25f),
		
		new Location("Raukumara Ra", -38.8f, 177.91f),
		
		new Location("Rawene", -35.41f, 173.53f),
		
		new Location("Reefton", -42.1f, 171.85f),
		
		new Location("Reinga C.", -34.41f, 172.71f),
		
		new Location("Resolution I. ", -45.66f, 166.66f),
		
		new Location("Riccarton ", -43.53f, 172.61f),
		
		new Location("Richmond", -41.33f, 173.2f),
		
		new Location("Riverton", -46.35f, 168),
		
		new Location("Rodney C. ", -36.28f, 174.83f),
		
		new Location("Ross", -42.88f, 170.81f),
		
		new Location("Rotorua", -38.13f, 176.25f),
		
		new Location("Roxburgh", -45.55f, 169.31f),
		
		new Location("Ruahine Ra.", -39.91f, 176.3f),
		
		new Location("Ruapuke I.", -46.76f, 168.51f),
		
		new Location("Runanga", -42.41f, 171.25f),
		
		new Location("Runaway C.", -37.53f, 177.98f),
		
		new Location("Saunders C", -45.88f, 170.75f),
		
		new Location("Secretary I. ", -45.25f, 166.93f),
		
		new Location("Seddon", -41.66f, 174.11f),
		
		new Location("Seddonville", -41.55f, 172.1f),
		
		new Location("South I. ", -44, 170),
		
		new Location("South Invercargill", -46.43f, 168.38f),
		
		new Location("South Taranaki Bight ", -39.66f, 174.8f),
		
		new Location("Southwest C.", -47.28f, 167.46f),
		
		new Location("Spenser Mts.", -42.25f, 172.75f),
		
		new Location("Sperrin Mts.", -42.25f, 172.75f),
		
		new Location("Tadmor", -41.45f, 172.75f),
		
		new Location("Taieri", -46.5f, 170.2f),
		
		new Location("Tasman B.", -40.98f, 173.41f),
		
		new Location("Taupo", -38.68f, 176.11f),
		
		new Location("Te Anau L. ", -45.41f, 167.71f),
		
		new Location("Te Anau L. ", -45.25f, 167.75f),
		
		new Location("Te Kuiti", -38.33f, 175.18f),
		
		new Location("Te Puke", -37.76f, 176.36f),
		
		new Location("Temuka", -44.23f, 171.28f),
		
		new Location("Thames", -37.11f, 175.56f),
		
		new Location("Timaru", -44.38f, 171.23f),
		
		new Location("Tokarahi", -44.93f, 170.65f),
		
		new Location("Tokanui", -46.56f, 168.93f),
		
		
		new Location("Tokarahi", -44.93f, 170.6f),
		
		new Location("Tokanui", -46.56f, 168.93f),
		
		
		new Location("Tokarahi", -44.93f, 170.65f),
		
		
		
		new Location("Travers Mt.", -42.1f, 172.75f),
		
		new Location("Tuatapere", -46.13f, 167.68f),
		
		
		
		new Location("Umbrella Mts.", -45.58f, 169.8f),
		
		new Location("Upper Hutt", -41.13f, 175.8f),
		
		
		new Location("Wakatipu L.", -45.8f, 168.55f),
		
		new Location("Wakefield", -41.4f, 173.8f),
		
		new Location("Wanaka", -44.7f, 169.15f),
		
		new Location("Wanaka L.", -44.55f, 169.11f),
		
		new Location("Wanganui", -39.93f, 175.5f),
		
		new Location("Ward", -41.81f, 174.18f),
		
		new Location("Waverley", -39.76f, 174.61f),
		
		
		new Location(" Wellington", -41.31f, 174.76f),
		
		new Location(" Westport", -41.76f, 171.61f),
		
		new Location(" Whakatane", -37.95f, 177.1f),
		
		new Location(" Whangamomona", -39.13f, 174.73f),
		
		new Location(" Whangarei", -35.71f, 174.35f),
		
		new Location("White I. ", -37.5f, 177.21f),
		
		new Location(" Whitecliffs", -43.43f, 171.91f),
		
		new Location(" Whitianga", -36.78f, 175.68f),
		
		new Location("Winton ", -46.13f, 168.33f),
		
		
		new Location(" Woodville", -40.33f, 175.88f),
		
		new Location(" Wyndham", -46.33f, 168.85f)
	};
	
	/**
	 * Computes the haversine great-circle distance in metres between two points given in decimal
	 * degrees, on a sphere of radius 6371000 m. Example: Auckland (-36.86, 174.76) and Wellington
	 * (-41.31, 174.76) share a longitude, so dLon is 0 and a reduces to sin²(dLat/2). c then
	 * equals the 4.45 degree latitude gap in radians, 0.07767, and the result is about 494,800 m.
	 */
	public static double distanceBetween(double latp1, double lonp1, double latp2, double lonp2) {
		// The differences are taken in degrees and then converted to radians. The longitude
		// difference is not wrapped, but only sin² of half of it is used, so a gap of 350 degrees
		// gives the same value as -10 and a pair straddling the 180 degree meridian still measures
		// correctly.
		double dLat = Math.toRadians(latp2 - latp1);
		double dLon = Math.toRadians(lonp2 - lonp1);

		// a is the square of half the chord length between the points on a unit sphere, between 0
		// and 1. The first term carries the north-south separation. The second carries the
		// east-west separation, scaled by the cosines of both latitudes because meridians converge
		// toward the poles.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latp1))
				* Math.cos(Math.toRadians(latp2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// c is the central angle in radians, running from 0 for identical points to π for
		// antipodal ones. The atan2 of the two square roots equals 2·asin(√a) and keeps precision
		// across that whole range.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// The mean Earth radius sets the unit of the result. Changing it to kilometres would
		// rescale every distance returned here and every value compared in findLocation.
		double R = 6371000; // m

		// The arc length is radius times central angle, so in the Auckland-Wellington example
		// 6371000 × 0.07767 gives about 494,800 m.
		return R * c;
	}

	// Find the location that is closest to the given coordinates.
	public static String findLocation(double lat, double lon) {
		// The starting value of 0 is never compared against the first entry, because the null
		// check on bestLocation forces that entry to be taken. bestDistance is a float, so each
		// double distance is narrowed before comparison. Past 16,777,216 m, floats step in 2 m
		// units, so candidates that close together compare equal there.
		float bestDistance = 0;
		// This stays null only if the table is empty. With the shown table, the first entry always
		// sets it, so the method returns a non-null name.
		String bestLocation = null;
		
		// The loop is a linear scan with one haversine evaluation per entry and no early exit,
		// even on an exact match. Its cost therefore grows with the size of the table.
		for (Location l : sLocations) {
			// The double distance is narrowed to float here so it can be compared with
			// bestDistance in the same precision.
			float dist = (float)distanceBetween(lat, lon, l.latitude, l.longitude);
			// The negated test replaces the best when dist <= bestDistance, so among equal
			// distances the later entry wins. A query nearest the shared Cook coordinates returns
			// "Cook, Mt./Aoraki Mount Cook", not the earlier "Aoraki Mount Cook". The test is also
			// true for a NaN distance, so NaN input coordinates make every entry replace the
			// previous one and the last table name is returned.
			if (bestLocation == null || !(bestDistance < dist)) {
				bestLocation = l.location;
				bestDistance = dist;
			}
		}
		
		// The returned name is the raw table string. It may carry leading or trailing spaces and
		// may name a strait, bay, range or island rather than a town.
		return bestLocation;
	}
}
