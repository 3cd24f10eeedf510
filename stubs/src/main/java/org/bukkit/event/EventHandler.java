// Stand-in for Paper 1.20.1's API.
package org.bukkit.event;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface EventHandler{
    EventPriority priority() default EventPriority.NORMAL;
    boolean ignoreCancelled() default false;
}
