/*
 * Builds an image source from an IDataProvider and serves it through IImageProvider by passing
 * every interface call to a private delegate. The constructor first creates the source with the
 * default pyramid type. If that throws an IIOException whose message exactly matches the duplicate
 * ICC sequence-number text, it logs a warning and retries once with the direct single-image type.
 * The resulting source is then wrapped in ImageProvider, a BaseImageProvider subclass, and that
 * wrapper becomes the delegate.
 */
package com.garmedor.image.internal;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;

import javax.imageio.IIOException;
import javax.media.jai.PlanarImage;

public final class ImageSourceFactory implements IImageProvider
{
   /**
    * Adapts an IImageSource to BaseImageProvider: the source's info is handed to the superclass at
    * construction, and each bestImage request goes straight back to the source.
    */
   private static final class ImageProvider extends BaseImageProvider
   {
      private final IImageSource imageSource;

      private ImageProvider(final IImageSource imageSource)
      {
         super( imageSource.info() );
         this.imageSource= imageSource;
      }

      /*
       * @see com.garmedor.image.internal.BaseImageProvider#bestImage(com.garmedor.image.internal.Context)
       */
      @Override
      protected PlanarImage bestImage(final Context context)
      {
         return imageSource.bestImage( context );
      }
   }

   private static final Logger LOG = LoggerFactory.getLogger( ImageSourceFactory.class );

   /**
    * Selectors understood by createSource(IDataProvider, int); TYPE_DEF decides which one the
    * single-argument overload tries first.
    */
   static final int TYPE_PYRAMID= 1;
   static final int TYPE_SINGLE= 2;
   static final int TYPE_SINGLE_DIRECT= 3;
   private static final int TYPE_DEF= TYPE_PYRAMID;

   static IImageSource createSource(final IDataProvider data) throws IOException
   {
      IImageSource result;
      try
      {
         result= createSource( data, TYPE_DEF );
      }
      catch( IIOException e )
      {
         // The fallback depends on an exact, case-sensitive message match, so any other
         // IIOException is rethrown unchanged. Only IIOException is caught, so other IOExceptions
         // and runtime exceptions escape the first attempt. If the retry also fails, its exception
         // propagates.
         if( "Invalid icc profile: duplicate sequence numbers".equals( e.getMessage() ) )
         {
            LOG.warn( "Failed to create source " + e.getMessage() );
            // retry with another type
            result= createSource( data, ImageSourceFactory.TYPE_SINGLE_DIRECT );
         }
         else
         {
            throw e;
         }
      }
      return result;
   }

   static IImageSource createSource(final IDataProvider data, final int type) throws IOException
   {
      IImageSource source;

      // Each known selector creates a new source from the same data provider; any other value
      // throws IllegalStateException instead of returning null.
      switch( type )
      {
         case TYPE_PYRAMID:
            source= new PyramidImageSource( data );
            break;

         case TYPE_SINGLE:
            source= new SingleImageSource( data );
            break;

         case TYPE_SINGLE_DIRECT:
            source= new DirectSingleImageSource( data );
            break;

         default:
            throw new IllegalStateException();
      }

      return source;
   }

   private final IImageProvider delegate;

   public ImageSourceFactory(final IDataProvider data) throws IOException
   {
      // The source is created before the wrapper, so a failed load throws out of the constructor
      // and no delegate is ever assigned.
      final IImageSource imageSource= createSource( data );
      delegate= new ImageProvider( imageSource );
   }

   /*
    * @see com.garmedor.image.internal.IImageProvider#addTileListener(com.garmedor.image.internal.ITileListener)
    */
   @Override
   @SuppressWarnings( "hiding" )
   public void addTileListener(final ITileListener listener) throws NullPointerException
   {
      delegate.addTileListener( listener );
   }

   /*
    * @see com.garmedor.image.internal.IImageProvider#dispose()
    */
   @Override
   public void dispose()
   {
      delegate.dispose();
   }

   /*
    * @see com.garmedor.image.internal.IImageProvider#info()
    */
   @Override
   public ImageInfo info()
   {
      return delegate.info();
   }

   /*
    * @see com.garmedor.image.internal.IImageProvider#removeTileListener(com.garmedor.image.internal.ITileListener)
    */
   @Override
   @SuppressWarnings( "hiding" )
   public void removeTileListener(final ITileListener listener) throws NullPointerException
   {
      delegate.removeTileListener( listener );
   }

   /*
    * @see com.garmedor.image.internal.IImageProvider#requestTiles(com.garmedor.image.internal.ITileListener,
    * com.garmedor.image.internal.Context)
    */
   @Override
   public ITileList requestTiles(final ITileListener requestor, final Context context)
   {
      return delegate.requestTiles( requestor, context );
   }

   /*
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // Only the delegate is printed, because the factory keeps no other state.
      return "delegate=" + delegate;
   }

}
