package events;

/** Something that raises named events. */
public interface EventOwner {
}
