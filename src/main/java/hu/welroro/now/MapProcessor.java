/*
 * Converts geographic degrees or EOV grid coordinates into pixels on one fixed map image, and
 * reads weather values back from map pixel colours. The constructor fits a scale, rotation and
 * offsets from two reference points once. getPixelFromLocation projects to EOV with the two
 * projection methods, then applies that fit. The colour lookups scan lists from MyFileReader and
 * return the text of the first matching entry, or null.
 */
package hu.welroro.now;

import hu.welroro.utils.MyFileReader;
import hu.welroro.utils.MyLocation;
import hu.welroro.utils.TempColor;

public class MapProcessor 
{
	/**
	 * Must stay above the fields that use it, because instance field initializers run in textual
	 * order.
	 */
	double degToRad = Math.PI / 180.0;
	
	double originLatitude = 47.1 * degToRad;
	double centralMeridian = 19.0485718 * degToRad;
	double R = 6379743.0;
	double projectionScale = 1.0031100083;
	double coneExponent = 1.0007197049;
	double centralScaleFactor = 0.99993;
	double eccentricity = 0.0818205679;
	
	private double scale;
	private double rotationAngle;
	private double offsetX;
	private double offsetY;
	
	public MapProcessor()
	{
		// two reference points: their map pixel coordinates and matching EOV coordinates
		int[] pixelCx = new int[] { 10, 621 };
		int[] pixelCy = new int[] { 283, 138 };

		int[] eovx = new int[] { 426580, 937052 };
		int[] eovy = new int[] { 173859, 298671 };

		double pixelDxSquared = square(pixelCx[1] - pixelCx[0]);
		double pixelDySquared = square(pixelCy[1] - pixelCy[0]);
		double eovDxSquared = square(eovx[1] - eovx[0]);
		double eovDySquared = square(eovy[1] - eovy[0]);
		
		// Scale is pixel distance over EOV distance: sqrt((611² + 145²) / (510472² + 124812²)) =
		// sqrt(394346 / 276159698128), about 0.0012 pixels per metre.
		scale = Math.sqrt((pixelDxSquared + pixelDySquared) / (eovDxSquared + eovDySquared));

		rotationAngle = Math.atan((pixelCy[0] - pixelCy[1]) / (pixelCx[1] - pixelCx[0])) - Math.atan(0);
		// The offsets make the second EOV point rotate and scale exactly onto its own pixel. The y
		// terms are negated because pixel y shrinks as EOV y grows: 283 to 138 against 173859 to
		// 298671.
		offsetX = pixelCx[1] - scale * ((eovx[1] * Math.cos(rotationAngle)) - (eovy[1] * Math.sin(rotationAngle)));
		offsetY = -pixelCy[1] - scale * ((eovx[1] * Math.sin(rotationAngle)) + (eovy[1] * Math.cos(rotationAngle)));
	}
	
	/**
	 * Takes radians. The first step maps the ellipsoid latitude to a sphere latitude, then an
	 * oblique projection about originLatitude and centralMeridian gives x, shifted by 650000.
	 */
	private double projectEovX(double lat, double lon)
	{
		double sphereLat = (Math.atan(projectionScale * Math.pow(Math.tan((lat / 2.0) + (Math.PI / 4.0)), coneExponent) * 
			Math.pow((1 - eccentricity * Math.sin(lat)) / (1 + eccentricity * Math.sin(lat)), (coneExponent * eccentricity) / 2.0)) - (Math.PI / 4.0)) * 2.0;

		return 650000.0 + (R * centralScaleFactor * Math.atan((Math.sin(coneExponent * (lon - centralMeridian))) / ((Math.tan(sphereLat) * Math.sin(originLatitude)) +
			(Math.cos(originLatitude) * Math.cos(coneExponent * (lon - centralMeridian))))));
	}

	/**
	 * Repeats the sphere-latitude step of projectEovX, so any change to it must be made in both. y
	 * is half the natural log of a ratio of the rotated terms, shifted by 200000.
	 */
	private double projectEovY(double lat, double lon)
	{
		double sphereLat = (Math.atan(projectionScale * Math.pow(Math.tan((lat / 2.0) + (Math.PI / 4.0)), coneExponent) * 
			Math.pow((1 - eccentricity * Math.sin(lat)) / (1 + eccentricity * Math.sin(lat)), (coneExponent * eccentricity) / 2.0)) - (Math.PI / 4.0)) * 2.0;

		return 200000.0 + ((R / 2.0) * centralScaleFactor * Math.log((1 + (Math.cos(originLatitude) * Math.sin(sphereLat)) - (Math.sin(originLatitude) * Math.cos(sphereLat) * Math.cos(coneExponent * (lon - centralMeridian)))) /
			(1 - (Math.cos(originLatitude) * Math.sin(sphereLat)) + (Math.sin(originLatitude) * Math.cos(sphereLat) * Math.cos(coneExponent * (lon - centralMeridian))))));
	}
	
	/**
	 * Inverts both projections by Newton iteration from 47°N, 19°E. Each pass estimates four
	 * partial derivatives by central differences of 0.000001 rad and solves the 2×2 system for the
	 * step by elimination. It stops when the squared step is at most 0.000001 and returns radians.
	 */
	private double[] fromeov(double x, double y)
	{
		double lat = 47.0 * degToRad;
		double lon = 19.0 * degToRad;
		
		while (true)
		{
			double dx_per_dlat = (projectEovX(lat + 0.000001, lon) - projectEovX(lat - 0.000001, lon)) / 0.000001 / 2.0;
			double dx_per_dlon = (projectEovX(lat, lon + 0.000001) - projectEovX(lat, lon - 0.000001)) / 0.000001 / 2.0;
			double dy_per_dlat = (projectEovY(lat + 0.000001, lon) - projectEovY(lat - 0.000001, lon)) / 0.000001 / 2.0;
			double dy_per_dlon = (projectEovY(lat, lon + 0.000001) - projectEovY(lat, lon - 0.000001)) / 0.000001 / 2.0;
			double x_err = x - projectEovX(lat, lon);
			double y_err = y - projectEovY(lat, lon);
			double dlat = (x_err - ((dx_per_dlon / dy_per_dlon) * y_err)) / (dx_per_dlat - ((dx_per_dlon / dy_per_dlon) * dy_per_dlat));
			double dlon = (x_err - (dx_per_dlat * dlat)) / dx_per_dlon;
			lat = lat + dlat;
			lon = lon + dlon;

			if (!(square(dlat) + square(dlon) > 0.000001))
			{
				break;
			}
		}

		return new double[] {lat, lon};
	}
	
	/**
	 * Needs an exact RGB match; the first matching entry wins, and "°C" is appended when withUnit
	 * is set.
	 */
	public String tempFromColor(int r, int g, int b, boolean withUnit)
	{
        for (TempColor c : MyFileReader.getTempList())
        {
        	if (c.r == r && c.g == g && c.b == b)
        	{
        		if (withUnit)
        		{
        			return c.temp + "°C";
        		}
        		else
        		{
        			return c.temp;
        		}
        	}
        }

        return null;
	}

	public String windFromColor(int r, int g, int b, boolean withUnit)
	{
		for (TempColor c : MyFileReader.getWindList())
		{
			if (c.r == r && c.g == g && c.b == b)
			{
				if (withUnit)
				{
					int kmh = Integer.parseInt(c.temp);
					String bft = "";
					// Later tests overwrite earlier labels, so the smallest threshold above kmh
					// decides. For 45, every test down to < 50 passes and < 39 fails, giving "Erős
					// szél (45 km/h)". A stored value that is not an integer makes parseInt throw.
					if (kmh >= 120)
					{
						bft = "Orkán (" + kmh + " km/h)";
					}
					if (kmh < 120)
					{
						bft = "Orkánszerű vihar (" + kmh + " km/h)";
					}
					if (kmh < 103)
					{
						bft = "Erős vihar (" + kmh + " km/h)";
					}
					if (kmh < 89)
					{
						bft = "Vihar (" + kmh + " km/h)";
					}
					if (kmh < 75)
					{
						bft = "Viharos szél (" + kmh + " km/h)";
					}
					if (kmh < 62)
					{
						bft = "Igen erős szél (" + kmh + " km/h)";
					}
					if (kmh < 50)
					{
						bft = "Erős szél (" + kmh + " km/h)";
					}
					if (kmh < 39)
					{
						bft = "Élénk szél (" + kmh + " km/h)";
					}
					if (kmh < 29)
					{
						bft = "Mérsékelt szél (" + kmh + " km/h)";
					}
					if (kmh < 20)
					{
						bft = "Mérsékelt szél (" + kmh + " km/h)";
					}
					if (kmh < 12)
					{
						bft = "Gyenge szél (" + kmh + " km/h)";
					}
					if (kmh < 6)
					{
						bft = "Gyenge szél (" + kmh + " km/h)";
					}
					if (kmh < 1)
					{
						bft = "Szélcsend (" + kmh + " km/h)";
					}
					return bft;
				}
				else
				{
					return c.temp;
				}
			}
		}

		return null;
	}

	public String rainFromColor(int r, int g, int b)
	{
        for (TempColor c : MyFileReader.getRainList())
        {
			// Each channel may differ from the entry by up to 35, bounds included. An entry of (0,
			// 100, 200) accepts (35, 65, 200) but not (36, 65, 200), and overlapping ranges go to
			// the earlier list entry.
			if (c.r + 35 >= r && c.r - 35 <= r && c.g + 35 >= g && c.g - 35 <= g && c.b + 35 >= b && c.b - 35 <= b)
        	{
        		return c.temp;
        	}
        }
        
        return null;
	}
	
	public int[] getPixelFromLocation(MyLocation l)
	{
		double x, y;
		
		// With ineov set, lat and lon already hold EOV x and y; otherwise they are degrees and are
		// projected first.
		if (!l.ineov)
		{
			double lat = Math.toRadians(l.lat);
			double lon = Math.toRadians(l.lon);
			
			x = projectEovX(lat, lon);
			y = projectEovY(lat, lon);
		}
		else
		{
			x = l.lat;
			y = l.lon;
		}

		// The int cast truncates toward zero, so the second reference point lands on, or one pixel
		// short of, (621, 138).
		int pixelX = (int)((scale * ((x * Math.cos(rotationAngle)) - (y * Math.sin(rotationAngle)))) + offsetX);
		int pixelY = (int)((-scale * ((x * Math.sin(rotationAngle)) + (y * Math.cos(rotationAngle)))) - offsetY);

		return new int[] {pixelX, pixelY};
	}
	
	public double[] gpsToEov(double lat, double lon)
	{
		lat = Math.toRadians(lat);
		lon = Math.toRadians(lon);

		double x = projectEovX(lat, lon);
		double y = projectEovY(lat, lon);

		return new double[] {x, y};
	}

	private double square(double x)
	{
		return x * x;
	}
}
