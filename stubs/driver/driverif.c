/*
 * Stand-in for the probe's native packet driver (driver/linux/libdriverif.so).
 * The real driver is a capture device; this one reads real Ethernet frames of
 * this machine from a raw AF_PACKET socket (root needed).  Frames this host
 * sends on loopback are seen again as received there, so loopback's outgoing
 * copies are dropped.
 */
#include <jni.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <linux/if_packet.h>
#include <linux/if_ether.h>
#include <linux/if_arp.h>

static int sock = -1;

JNIEXPORT jboolean JNICALL
Java_com_bridalix_probe_server_EthernetDriver_DriverStart(JNIEnv *env, jobject self)
{
    if (sock < 0)
        sock = socket(AF_PACKET, SOCK_RAW, htons(ETH_P_ALL));
    return sock >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_bridalix_probe_server_EthernetDriver_DriverStop(JNIEnv *env, jobject self)
{
    if (sock >= 0)
        close(sock);
    sock = -1;
}

/* Blocks until a frame arrives; copies at most maxLength bytes of it into buffer. */
JNIEXPORT jint JNICALL
Java_com_bridalix_probe_server_EthernetDriver_GetFrameFromDriver(JNIEnv *env, jobject self,
                                                                 jbyteArray buffer, jint maxLength)
{
    unsigned char frame[65536];
    struct sockaddr_ll from;
    socklen_t fromLength;
    ssize_t length;

    do {
        fromLength = sizeof(from);
        length = recvfrom(sock, frame, sizeof(frame), 0, (struct sockaddr *) &from, &fromLength);
    } while (length <= 0 || (from.sll_pkttype == PACKET_OUTGOING && from.sll_hatype == ARPHRD_LOOPBACK));

    if (length > maxLength)
        length = maxLength;
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) length, (jbyte *) frame);
    return (jint) length;
}
