package cz.jaldenix.lovcivrcholu.utils
