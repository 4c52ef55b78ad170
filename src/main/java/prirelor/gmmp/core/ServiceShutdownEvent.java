package prirelor.gmmp.core;

/**
 * The player service is shutting itself down after its idle timeout.
 */
public class ServiceShutdownEvent
{
}
