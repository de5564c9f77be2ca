/**
 * Type of an unused field of JumperCanvas; it has no members.
 */
final class KeyState
{
}
