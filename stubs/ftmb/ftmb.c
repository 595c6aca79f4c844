/* Stand-in for the transparent-encryption driver's library (libFtMb):
   dsmread gives the first len bytes of a file as stored on disk. */
#include <stdio.h>

int dsmread(const char *path, unsigned char *head, int len)
{
    FILE *f = fopen(path, "rb");
    size_t n;

    if (f == NULL)
        return 1;
    n = fread(head, 1, (size_t) len, f);
    fclose(f);
    return n < (size_t) len ? 2 : 0;
}
