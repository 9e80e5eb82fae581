// Stands in for the server's API.
package org.bukkit;

/**
 * Unlike Bukkit's Location, this stub holds no world or pitch and has no getY.
 */
public class Location
{
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;

    public Location(double x, double y, double z, float yaw)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    public double getX()
    {
        return this.x;
    }

    public double getZ()
    {
        return this.z;
    }

    public float getYaw()
    {
        return this.yaw;
    }
}
