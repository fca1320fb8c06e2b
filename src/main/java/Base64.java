/**
 * Base64 encoder and decoder for byte arrays, using the standard 64-character alphabet and '='
 * padding. encode reads the input in groups of three bytes and writes four characters for each
 * group. A final partial group becomes two or three characters plus padding. decode first uses the
 * shared reverse table to turn each character of the given array into its 6-bit index, writing
 * over that array. It then packs each four indexes back into three bytes. Both methods are static,
 * and null input gives null.
 */
class Base64 {

   // The 65th character (=) is pad.
   protected static byte[] alphabet    = {
      (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G', // 0 - 6
      (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N', // 7 - 13
      (byte)'O', (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U', // 14 - 20
      (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z', (byte)'a', (byte)'b', // 21 - 27
      (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g', (byte)'h', (byte)'i', // 28 - 34
      (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n', (byte)'o', (byte)'p', // 35 - 41
      (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u', (byte)'v', (byte)'w', // 42 - 48
      (byte)'x', (byte)'y', (byte)'z', (byte)'0', (byte)'1', (byte)'2', (byte)'3', // 49 - 55
      (byte)'4', (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'+', // 56 - 62
      (byte)'/' // 63
   };

   /**
    * Reverse lookup from an ASCII character code to its 6-bit position in alphabet. Codes below
    * 128 that are not in the alphabet keep the default value 0.
    */
   protected static byte[] decodeTable = new byte[128];

   static{
      // Runs once when the class loads, so decode can find each character's index in one step.
      for(int i=0; i<alphabet.length; i++)
         decodeTable[alphabet[i]]=(byte)i; 
   }

   /**
    * Private so the class is only used through its static methods.
    */
   private Base64(){}

   public static final byte[] encode(final byte[] in) {
   
      if(in==null) return null;

      // Each started group of three input bytes gives four output characters, e.g. 4 bytes give
      // ((4+2)/3)*4 = 8 characters.
      byte out[]=new byte[((in.length+2)/3)*4];
 
      // Start at the beginning (and go by 3 because of the triplets)
      int i=0;
      int index = 0;

      // These are the indexes into the table
      int index1 = 0;
      int index2 = 0;
      int index3 = 0;
   
      // The bound in.length-2 keeps the loop to complete triplets, so in[i+2] always exists; one
      // or two leftover bytes are handled after the loop.
      for (i=0; i<in.length-2; i+=3) {          
   
         // This is the index into the table
         index1 = (in[i] >>> 2) & 0x3f;
         // The mask after >>> removes the sign extension of negative bytes; the left shift with
         // 0x3f keeps the low two bits of the first byte as bits 4-5.
         index2 = ((in[i+1] >>> 4) & 0x0f) | ((in[i] << 4) & 0x3f);
         index3 = ((in[i+2] >>> 6) & 0x03) | ((in[i+1] << 2) & 0x3f);
    
         // Output it to the string
         out[index++] = alphabet[index1];
         out[index++] = alphabet[index2];
         out[index++] = alphabet[index3];
         out[index++] = alphabet[0x3f & in[i+2]];
       
      }

      // One or two bytes remain: two leftover bytes give three characters and one gives two, and
      // the rest of out is filled with '=' below.
      if( i < in.length){

         index1 = (in[i] >>> 2) & 0x3f;
        
         // Output it to the string
         out[index++] = alphabet[index1];

         
         if( i < in.length-1){
            index2 = ((in[i+1] >>> 4) & 0x0f) | ((in[i] << 4) & 0x3f);
            index3 = (in[i+1] << 2) & 0x3f;

            out[index++] = alphabet[index2];
            out[index++] = alphabet[index3];
         }else{
            index2 = (in[i] << 4) & 0x3f;
            out[index++] = alphabet[index2];
         }
      }

      // Example: 4 input bytes give 4 characters from the loop, 2 from the tail, then 2 '=' to
      // reach length 8.
      while(index<out.length){
         out[index++]=(byte)'=';
      }

      return out;
   }


   /**
    * Decodes BASE64 text. The given array is
    * overwritten with the table indexes of its characters.
    *
    * @param in BASE64 text.
    * @return decoded bytes, or null for null or empty input.
    */
   public static final byte[] decode(byte[] in)
      throws ArrayIndexOutOfBoundsException {

      if(in ==null) return null;

      int pos = in.length;
      // Trailing '=' are counted off so that pos is the number of real characters.
      if(pos < 1) return null;
      while(in[pos-1]=='='){
         pos--;
      }

      // Each group of four characters yields three bytes, less one per pad, which equals real
      // characters minus groups; e.g. "TWE=" gives 3 - 1 = 2 bytes.
      byte[] result = new byte[pos-in.length/4];
      try{
         for(int i=0; i<in.length; i++){
            // Overwrites the caller's array with table indexes. A byte of 128 or more is negative
            // as a Java byte and fails the table lookup.
            in[i]=decodeTable[in[i]];
         }

         int i=0;
         int index=0;
         for(i=0; i<result.length-2; i+=3){
            result[i]   =(byte)((in[index]   << 2 & 0xff)|
                                (in[index+1] >>> 4 & 0x03)); 
            result[i+1] =(byte)((in[index+1] << 4 & 0xff)|
                                (in[index+2] >>> 2 & 0x0f));
            result[i+2] =(byte)((in[index+2] << 6 & 0xff)|
                                ((int)in[index+3] & 0x3f));
            index+=4;
         }
         // Left over after full triplets: one or two bytes built from the next two or three
         // indexes.
         if(i<result.length){
            result[i]=(byte)((in[index] << 2 & 0xff)|
                             (in[index+1] >>> 4 & 0x03));
         }
         i++;
         if(i<result.length){
            result[i]=(byte)((in[index+1] << 4 & 0xff)|
                             (in[index+2] >>> 2 & 0x0f));
         
         }

      }catch(Exception e){
         // Any failure during decoding, including a bad index, is reported as this exception
         // without a cause.
         throw new ArrayIndexOutOfBoundsException();
      }
      return result;

   }
}
