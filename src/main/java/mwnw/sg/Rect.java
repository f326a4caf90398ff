package mwnw.sg;

class Rect
{
	public Rect(short inX,short inY,short inW,short inH)
	{
		x=inX;
		y=inY;
		w=inW;
		h=inH;
	}
	
	public Rect()
	{}
	
	public short x;
	public short y;
	public short w;
	public short h;
	
	
	/** Check for collision versus another rectangle */
	public boolean Collide(short x2, short y2, short w2, short h2)
	{				
		if(x2+w2 <= x)		
			return false;
		
		if(x+w <= x2)		
			return false;
		
		if(y2+h2 <= y)		
			return false;
		
		if(y+h <= y2)		
			return false;
		
		return true;		
	}
	
	/** Check for collision versus another rectangle */
	public boolean Collide(Rect rc)
	{
		//no collision if the Right side is left of the left side
		if(rc.x + rc.w <= x)
			return false;
		
		//no collision if the Left side is Right of the right side
		if(x + w <= rc.x)
			return false;
		
		//no collision if the Bottom side is Top of the top
		if(rc.y + rc.h <= y)
			return false;
		
		//no collision if the Top side is Bottom of the bottom
		if(y + h <= rc.y)
			return false;
		
		return true;
	}
	
	/** Check for collision versus a point */
	public boolean Collide(short x2, short y2)
	{
		//collision only if the point is strictly inside our bounds
		if(x2 > x && x2 < x+w && y2 > y && y2 < y+h)
			return true;
		
		return false;
	}
}
