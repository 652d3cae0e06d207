// Stand-in for the Bukkit API: base of every event the server fires.
package org.bukkit.event;

public abstract class Event {
}
